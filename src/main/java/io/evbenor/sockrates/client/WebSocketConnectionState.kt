/*
 * Names each step a client's connection goes through, as reported to
 * SockratesWSListener.onConnectionStateChanged. The tests expect Connecting then Connected after a
 * connect; after a drop they expect Reconnecting and numbered attempts, ending in Reconnected or
 * ReconnectFailed.
 */
package io.evbenor.sockrates.client

/**
 * Connection states that [SockratesWSListener.onConnectionStateChanged] receives.
 */
sealed class WebSocketConnectionState {
    data object Connecting : WebSocketConnectionState()

    data object Connected : WebSocketConnectionState()

    data object ConnectFailed : WebSocketConnectionState()

    data class Disconnected(val code: Short, val reason: String) : WebSocketConnectionState()

    data object Reconnecting : WebSocketConnectionState()

    data class AttemptingReconnect(val attemptsTillNow: Int) : WebSocketConnectionState()

    data class ReconnectAttemptFailed(val attemptsTillNow: Int) : WebSocketConnectionState()

    data object Reconnected : WebSocketConnectionState()

    data object ReconnectFailed : WebSocketConnectionState()
}
