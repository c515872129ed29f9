package io.evbenor.sockrates.client.backoff

/**
 * Delays between reconnection attempts. Each [nextBackoffMillis] counts one attempt.
 */
interface Backoff {
    val attemptsTillNow: Int

    fun nextBackoffMillis(): Long

    fun reset()
}
