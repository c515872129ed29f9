package io.evbenor.sockrates.client.logger

/**
 * Logger that the library's caller hands in; Sockrates logs through it and nothing else.
 */
interface ExternalLogger {
    fun debug(message: String)

    fun info(message: String)

    fun warn(message: String)

    fun error(message: String)
}
