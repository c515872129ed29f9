package io.evbenor.sockrates.client

/**
 * Outcome of a Sockrates call: a [Success] value or a [Failure] reason.
 */
sealed class SockratesResult<out T, out E> {
    data class Success<out T>(val value: T) : SockratesResult<T, Nothing>()

    data class Failure<out E>(val reason: E) : SockratesResult<Nothing, E>()
}
