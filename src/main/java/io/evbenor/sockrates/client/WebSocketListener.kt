/*
 * Socket event callbacks for a Sockrates client, each with an empty default body, so implementers
 * override only the events they need.
 */
package io.evbenor.sockrates.client

import message.v1.SocketMessage

interface WebSocketListener {
  fun onOpen(client: Sockrates?) {}

  /**
   * Overloaded by message type: a string, raw bytes or a SocketMessage.
   */
  fun onMessage(client: Sockrates?, message: String) {}

  fun onMessage(client: Sockrates?, message: ByteArray) {}

  fun onMessage(client: Sockrates?, message: SocketMessage) {}

  fun onClosed(client: Sockrates?, reason: String?) {}

  fun onError(client: Sockrates?, reason: String?) {}
}
