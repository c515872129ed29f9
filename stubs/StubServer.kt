// Stand-in for the application server that Sockrates talks to, which is not part of this project:
// one WebSocket endpoint on 127.0.0.1 that sends the custom ping "2" every interval, takes "3" as
// the pong, and sends every other text and binary frame back to its sender unchanged.
package io.evbenor.sockrates.stub

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The stub server on [port] (0 picks a free one) and [path]; [pingIntervalMillis] 0 sends no
 * pings.
 */
class StubServer(port: Int = 0, path: String = "/ws", pingIntervalMillis: Long = 0) {

    /**
     * Every text frame received, pongs included.
     */
    val receivedTexts = CopyOnWriteArrayList<String>()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
        install(WebSockets)
        routing {
            webSocket(path) {
                if (pingIntervalMillis > 0) {
                    launch {
                        while (true) {
                            delay(pingIntervalMillis)
                            send(Frame.Text(PING))
                        }
                    }
                }
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            println("stub: received text \"$text\"")
                            receivedTexts.add(text)
                            if (text != PONG) send(Frame.Text(text))
                        }

                        is Frame.Binary -> {
                            val bytes = frame.readBytes()
                            println("stub: received ${bytes.size} bytes")
                            send(Frame.Binary(true, bytes))
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Starts the server and returns the port it listens on.
     */
    fun start(): Int {
        server.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        println("stub: listening on 127.0.0.1:$port")
        return port
    }

    fun stop() {
        server.stop(0, 0)
    }

    companion object {
        private const val PING = "2"
        private const val PONG = "3"
    }
}

/**
 * Arguments: port, path, ping interval in milliseconds (0 = no pings).
 */
fun main(args: Array<String>) {
    StubServer(
        port = args.getOrNull(0)?.toInt() ?: 8080,
        path = args.getOrNull(1) ?: "/ws",
        pingIntervalMillis = args.getOrNull(2)?.toLong() ?: 5_000,
    ).start()
    // Serves until the process is stopped.
    Thread.currentThread().join()
}
