/*
 * Describes why sending a message failed: socket not connected, or another failure carrying its
 * exception.
 */
package io.evbenor.sockrates.client

sealed class SendFailureReason(val event: Int, val messageId: String?): FailureReason() {
    class SocketNotConnected(event: Int, messageId: String?) : SendFailureReason(event, messageId)
    class Other(event: Int, messageId: String?, val cause: Exception) : SendFailureReason(event, messageId)
}
