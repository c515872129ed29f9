/*
 * Describes why a request awaiting a response failed, tagged with the integer event and optional
 * message id; timeouts keep the waited milliseconds, other failures their exception.
 */
package io.evbenor.sockrates.client

sealed class RequestResponseFailureReason(val event: Int, val messageId: String?) : FailureReason() {
    class ResponseTimeout(event: Int, messageId: String?, val timeoutInMillis: Long) :
        RequestResponseFailureReason(event, messageId)

    class SocketNotConnected(event: Int, messageId: String?) : RequestResponseFailureReason(event, messageId)

    class Other(event: Int, messageId: String?, val cause: Exception) : RequestResponseFailureReason(event, messageId)
}
