/*
 * Checks that Proto.encode followed by Proto.decode gives back a SocketMessage equal to the
 * original, and compares it field by field.
 */
package io.evbenor.sockrates.client

import message.v1.socketMessage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtoTest {

    @Test
    fun `a SocketMessage survives encode and decode`() {
        val message = socketMessage {
            event = 7
            messageId = "id-1"
            payload = byteArrayOf(1, 2, 3)
            timestamp = 1_700_000_000
        }

        // The round trip runs through bytes only, just as a binary frame carries them.
        val decoded = Proto.decode(Proto.encode(message))

        assertEquals(message, decoded)
        assertEquals(7, decoded.event)
        assertEquals("id-1", decoded.messageId)
        // The decoded payload is a ByteString, so it is turned back into an array before the array
        // comparison.
        assertArrayEquals(byteArrayOf(1, 2, 3), decoded.payload.toByteArray())
        assertEquals(1_700_000_000, decoded.timestamp)
    }
}
