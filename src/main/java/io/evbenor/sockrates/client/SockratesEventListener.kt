package io.evbenor.sockrates.client

import message.v1.SocketMessage

/**
 * Subscriber of one [SocketMessage.event]; see [Sockrates.subscribe].
 */
interface SockratesEventListener {
    fun onEvent(sockrates: Sockrates, event: Int, data: SocketMessage)
}
