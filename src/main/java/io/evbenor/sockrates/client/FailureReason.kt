package io.evbenor.sockrates.client

/**
 * Base of the connect, send and request/response failure reasons.
 */
abstract class FailureReason
