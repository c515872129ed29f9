/*
 * Lists the four ready states of a WebSocket, from CONNECTING through CLOSED.
 */
package io.evbenor.sockrates.client

enum class WebSocketReadyState {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED,
}
