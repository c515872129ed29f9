package io.evbenor.sockrates.client

/**
 * Settings of a [Sockrates] client; every value has a default.
 */
data class SockratesConfiguration(
    /**
     * Reconnect on its own after a dropped connection.
     */
    val autoReconnect: Boolean = true,
    /**
     * Retry a failed [Sockrates.connect] until it succeeds.
     */
    val retryConnectionOnFailure: Boolean = false,
    val maxReconnectionAttempts: Int = 5,
    /**
     * Close the session when no ping arrives for [pingTimeoutInMillis].
     */
    val disconnectOnPingTimeout: Boolean = false,
    val pingTimeoutInMillis: Long = 30_000,
    val responseTimeoutInMillis: Long = 10_000,
)
