/*
 * Lists the ways opening a socket can fail, each carrying the target url; only a connection error
 * also carries the thrown exception.
 */
package io.evbenor.sockrates.client

sealed class ConnectFailureReason(val url: String) : FailureReason() {
    class InvalidWebSocketUrl(url: String): ConnectFailureReason(url)

    class SocketAlreadyConnected(url: String): ConnectFailureReason(url)

    class SocketAlreadyConnecting(url: String): ConnectFailureReason(url)

    class SocketClosing(url: String): ConnectFailureReason(url)

    class ConnectionError(url: String, val cause: Exception): ConnectFailureReason(url)

}
