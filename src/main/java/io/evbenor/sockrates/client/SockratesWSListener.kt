package io.evbenor.sockrates.client

import io.ktor.websocket.CloseReason

/**
 * The listener that [Sockrates.connect] takes. Each member hands on to the matching
 * [WebSocketListener] callback by default; there is no client at hand here, so they pass null.
 */
interface SockratesWSListener : WebSocketListener {
    fun onConnected() {
        onOpen(null)
    }

    fun internalOnMessage(message: String) {
        onMessage(null, message)
    }

    fun internalOnMessage(message: ByteArray) {
        onMessage(null, message)
        onMessage(null, Proto.decode(message))
    }

    fun onDisconnected(closeReason: CloseReason) {
        onClosed(null, closeReason.message)
    }

    fun disconnectOnException(exception: Exception) {
        onError(null, exception.message)
    }

    fun onConnectionStateChanged(sockrates: Sockrates, connectionState: WebSocketConnectionState) {}
}
