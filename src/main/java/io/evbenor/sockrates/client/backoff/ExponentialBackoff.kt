package io.evbenor.sockrates.client.backoff

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Doubles the delay with every attempt, from [initialDelayMillis] up to [maxDelayMillis]. With
 * [jitter] on, each delay is drawn at random from its upper half.
 */
class ExponentialBackoff(
    private val initialDelayMillis: Long = 1_000,
    private val maxDelayMillis: Long = 30_000,
    private val jitter: Boolean = false,
) : Backoff {

    override var attemptsTillNow: Int = 0
        private set

    override fun nextBackoffMillis(): Long {
        val delay = min(maxDelayMillis.toDouble(), initialDelayMillis * 2.0.pow(attemptsTillNow)).toLong()
        attemptsTillNow++
        return if (jitter) Random.nextLong(delay / 2, delay + 1) else delay
    }

    override fun reset() {
        attemptsTillNow = 0
    }
}
