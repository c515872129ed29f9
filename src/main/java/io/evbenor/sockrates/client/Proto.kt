/*
 * Converts SocketMessage values to and from bytes through the message type's ADAPTER, exposed as
 * companion functions.
 */
package io.evbenor.sockrates.client

import message.v1.SocketMessage

class Proto {
    companion object {
        fun encode(message: SocketMessage): ByteArray {
            return SocketMessage.ADAPTER.encode(message)
        }

        fun decode(message: ByteArray): SocketMessage {
            return SocketMessage.ADAPTER.decode(message)
        }
    }
}
