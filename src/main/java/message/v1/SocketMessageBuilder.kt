/*
 * Builds a SocketMessage from mutable fields that all have defaults, so a block sets only what it
 * needs. The build step turns the payload array into an okio ByteString.
 */
package message.v1

import okio.ByteString.Companion.toByteString

/**
 * Builder block for [SocketMessage], used as `socketMessage { event = 1; ... }`.
 */
class SocketMessageBuilder {
    var event: Int = 0
    var messageId: String = ""
    var payload: ByteArray = ByteArray(0)
    var timestamp: Long = 0

    fun build(): SocketMessage = SocketMessage(
        event = event,
        messageId = messageId,
        payload = payload.toByteString(),
        timestamp = timestamp
    )
}

/**
 * Applies the block to a fresh builder and then builds.
 */
fun socketMessage(block: SocketMessageBuilder.() -> Unit): SocketMessage =
    SocketMessageBuilder().apply(block).build()
