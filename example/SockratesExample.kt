// The library's example: a host that logs to the console, prints its listener's callbacks, and
// runs each job once against the WebSocket server at the URL given as its argument.
package io.evbenor.sockrates.example

import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesEventListener
import io.evbenor.sockrates.client.SockratesResult
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import io.evbenor.sockrates.client.logger.ExternalLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import message.v1.SocketMessage

/**
 * The event number that this example subscribes to, sends and requests with.
 */
private const val EVENT = 1

fun main(args: Array<String>) = runBlocking {
    // With no argument, the client uses the address the stub server listens on by default: port
    // 8080, path /ws.
    val url = args.firstOrNull() ?: "ws://127.0.0.1:8080/ws"
    // Prints each message with a fixed-width level prefix, so the client's log lines line up with
    // the listener's output.
    val logger = object : ExternalLogger {
        override fun debug(message: String) = println("DEBUG $message")
        override fun info(message: String) = println("INFO  $message")
        override fun warn(message: String) = println("WARN  $message")
        override fun error(message: String) = println("ERROR $message")
    }
    // The client argument may be null when the interface's default forwarding makes the call, so
    // no body uses it.
    val listener = object : SockratesWSListener {
        override fun onOpen(client: Sockrates?) = println("onOpen")
        override fun onMessage(client: Sockrates?, message: String) = println("onMessage text: $message")
        override fun onMessage(client: Sockrates?, message: SocketMessage) =
            println("onMessage event ${message.event}, id ${message.messageId}")
        override fun onClosed(client: Sockrates?, reason: String?) = println("onClosed: $reason")
        override fun onError(client: Sockrates?, reason: String?) = println("onError: $reason")
        override fun onConnectionStateChanged(sockrates: Sockrates, connectionState: WebSocketConnectionState) =
            println("state: $connectionState")
    }
    val sockrates = Sockrates(url, logger)

    // connect suspends until the outcome is known and returns a SockratesResult rather than
    // throwing.
    val connected = sockrates.connect(listener)
    println("connect: $connected")
    // Stops before subscribing, because every later call needs an open session.
    if (connected is SockratesResult.Failure) return@runBlocking

    // Subscribing before the send means the server's echo of that event message reaches this
    // subscriber.
    sockrates.subscribe(EVENT, object : SockratesEventListener {
        override fun onEvent(sockrates: Sockrates, event: Int, data: SocketMessage) =
            println("subscriber of event $event got id ${data.messageId}")
    })
    println("send event: ${sockrates.send(EVENT, "greeting", "hello".toByteArray())}")
    // The reply is matched to the request by its messageId, "question". Against the echoing stub,
    // the payload that comes back is "ping?".
    when (val reply = sockrates.requestResponse(EVENT, "question", "ping?".toByteArray())) {
        is SockratesResult.Success -> println("reply payload: ${reply.value.payload.utf8()}")
        is SockratesResult.Failure -> println("no reply: ${reply.reason}")
    }
    // A plain text frame, not a SocketMessage, so its echo arrives at the listener's text
    // onMessage.
    sockrates.send("plain text")
    // Gives the echo of the text time to arrive before closing.
    delay(500)
    // Closes the session from the client side, which the listener sees as onClosed.
    sockrates.disconnect()
}
