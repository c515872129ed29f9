/*
 * Tests ExponentialBackoff: the doubling sequence and its cap, the attempt count and reset, and
 * the bounds that jitter keeps.
 */
package io.evbenor.sockrates.client.backoff

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExponentialBackoffTest {

    @Test
    fun `delays double up to the cap, count attempts and start again on reset`() {
        val backoff = ExponentialBackoff(initialDelayMillis = 100, maxDelayMillis = 400)

        // 100 ms doubles to 200 and 400. The fourth step would be 800 and is capped at 400. Each
        // call counts one attempt, giving 4.
        assertEquals(listOf(100L, 200L, 400L, 400L), List(4) { backoff.nextBackoffMillis() })
        assertEquals(4, backoff.attemptsTillNow)

        // After reset the count is 0 again, so the next delay starts once more from 100.
        backoff.reset()
        assertEquals(0, backoff.attemptsTillNow)
        assertEquals(100L, backoff.nextBackoffMillis())
    }

    @Test
    fun `jitter keeps each delay within the upper half of its step`() {
        val backoff = ExponentialBackoff(initialDelayMillis = 100, maxDelayMillis = 400, jitter = true)

        listOf(100L, 200L, 400L).forEach { step ->
            val delay = backoff.nextBackoffMillis()
            // Jitter draws from half the step up to the whole step, inclusive. For a step of 200,
            // that is any value from 100 to 200.
            assertTrue(delay in step / 2..step, "$delay not in the upper half of $step")
        }
    }
}
