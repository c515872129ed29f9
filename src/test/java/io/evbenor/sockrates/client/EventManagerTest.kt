/*
 * Tests EventManager, a registry of listeners kept under keys, using plain string callbacks. The
 * tests cover refusing a duplicate listener, isolating a listener that throws, and copying and
 * clearing listeners between keys. Warnings the manager logs are caught in a list, so a test can
 * check what a failing listener caused.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.logger.ExternalLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventManagerTest {

    private val warnings = mutableListOf<String>()

    private val logger = object : ExternalLogger {
        override fun debug(message: String) {}
        override fun info(message: String) {}
        override fun warn(message: String) {
            warnings.add(message)
        }
        override fun error(message: String) {}
    }

    /**
     * A fresh manager for each test, because JUnit creates a new instance of the class per test.
     */
    private val eventManager = EventManager<Int, (String) -> Unit>(logger)

    @Test
    fun `a listener is added once under a key and called once`() {
        val calls = mutableListOf<String>()
        val listener: (String) -> Unit = { calls.add(it) }

        assertTrue(eventManager.addListener(1, listener))
        // Adding the same listener under the same key again returns false, so the multicast calls
        // it only once.
        assertFalse(eventManager.addListener(1, listener))
        eventManager.multicastEvent(1) { it("hello") }

        assertEquals(listOf("hello"), calls)
    }

    @Test
    fun `a throwing listener is logged and the others still run`() {
        val calls = mutableListOf<String>()
        // This listener throws on every call. The manager must catch the exception, log one
        // warning that carries its message, and still call the next listener.
        eventManager.addListener(1) { throw IllegalStateException("boom") }
        eventManager.addListener(1) { calls.add(it) }

        eventManager.multicastEvent(1) { it("hello") }

        assertEquals(listOf("hello"), calls)
        assertEquals(1, warnings.size)
        assertTrue(warnings[0].contains("boom"))
    }

    @Test
    fun `copyListeners copies independently and skips an empty source`() {
        val calls = mutableListOf<String>()
        eventManager.addListener(1) { calls.add("first") }
        eventManager.addListener(3) { calls.add("third") }

        // Key 1's listener is copied to key 2 and then key 1 is cleared, so only key 2 yields
        // "first". Copying from key 4, which is empty, must leave key 3's own listener in place,
        // so key 3 yields "third".
        eventManager.copyListeners(1, 2)
        eventManager.clearListeners(1)
        eventManager.copyListeners(4, 3)
        eventManager.multicastEvent(1) { it("") }
        eventManager.multicastEvent(2) { it("") }
        eventManager.multicastEvent(3) { it("") }

        assertEquals(listOf("first", "third"), calls)
    }
}
