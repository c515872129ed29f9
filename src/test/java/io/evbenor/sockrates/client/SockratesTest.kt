/*
 * Runs a Sockrates client against the echoing stub server, or against a small Ktor server of the
 * test's own, over loopback. Each test checks call results, listener callbacks and the connection
 * states the client reports. Clients and servers made through the helpers are registered, so
 * tearDown disconnects the clients first and then stops the servers. Callbacks arrive on other
 * threads, so the recorders use CopyOnWriteArrayList, and checks that depend on timing poll
 * through waitUntil.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.backoff.ExponentialBackoff
import io.evbenor.sockrates.client.logger.ExternalLogger
import io.evbenor.sockrates.stub.StubServer
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import message.v1.SocketMessage
import message.v1.socketMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each job of [Sockrates] over a real WebSocket on loopback, mostly against the stub server.
 */
class SockratesTest {

    /**
     * Drops every message; these tests check behaviour only through results and the listener.
     */
    private val logger = object : ExternalLogger {
        override fun debug(message: String) {}
        override fun info(message: String) {}
        override fun warn(message: String) {}
        override fun error(message: String) {}
    }

    private val listener = RecordingListener()

    /**
     * Stop actions for every stub and server started here, run in tearDown after the clients
     * disconnect.
     */
    private val toStop = mutableListOf<() -> Unit>()

    /**
     * Every client made through client(); tearDown disconnects each one.
     */
    private val clients = mutableListOf<Sockrates>()

    @AfterEach
    fun tearDown() = runBlocking {
        clients.forEach { it.disconnect() }
        toStop.forEach { it() }
    }

    /**
     * With port 0 the stub picks a free port, and start returns the port actually bound. A ping
     * interval of 0 sends no pings.
     */
    private fun startStub(port: Int = 0, pingIntervalMillis: Long = 0): Pair<StubServer, Int> {
        val stub = StubServer(port = port, pingIntervalMillis = pingIntervalMillis)
        toStop.add(stub::stop)
        return stub to stub.start()
    }

    /**
     * A server of the test's own, where the echoing stub cannot play the part.
     */
    private fun startServer(port: Int, session: suspend DefaultWebSocketServerSession.() -> Unit) {
        val server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing { webSocket("/ws", handler = session) }
        }.start()
        toStop.add { server.stop(0, 0) }
    }

    /**
     * Each client gets a backoff of 100 ms capped at 200 ms, so reconnection tests finish within
     * waitUntil's 10 second limit.
     */
    private fun client(port: Int, config: SockratesConfiguration = SockratesConfiguration()) =
        Sockrates(
            "ws://127.0.0.1:$port/ws", logger, config,
            ExponentialBackoff(initialDelayMillis = 100, maxDelayMillis = 200)
        ).also { clients.add(it) }

    /**
     * Opens and closes a socket on port 0 only to learn a free port number. Nothing listens there
     * afterwards until a test starts a server on it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Polls every 20 ms and fails the test once 10 seconds have passed without the condition
     * holding.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time")
            Thread.sleep(20)
        }
    }

    @Test
    fun `connect succeeds, reports its states and opens the listener`() = runBlocking {
        val sockrates = client(startStub().second)

        // Success(Unit) means the session is open by the time connect returns.
        assertEquals(SockratesResult.Success(Unit), sockrates.connect(listener))

        assertTrue(sockrates.connected)
        // A first connect reports exactly two states, Connecting then Connected, and one onOpen.
        assertEquals(
            listOf(WebSocketConnectionState.Connecting, WebSocketConnectionState.Connected),
            listener.states
        )
        assertEquals(listOf("open"), listener.calls)
    }

    @Test
    fun `connect fails when connected, on an invalid URL and with no server`() = runBlocking {
        val sockrates = client(startStub().second)
        sockrates.connect(listener)
        // A second connect on an open client fails with SocketAlreadyConnected.
        assertFailure<ConnectFailureReason.SocketAlreadyConnected>(sockrates.connect(listener))

        // The space in the host makes the URL invalid. This client never connects, so it is left
        // out of clients.
        val invalid = Sockrates("ws://exa mple.com/", logger)
        assertFailure<ConnectFailureReason.InvalidWebSocketUrl>(invalid.connect(listener))

        // Nothing listens on this port, so connect fails with ConnectionError and the client stays
        // disconnected.
        val noServer = client(freePort())
        assertFailure<ConnectFailureReason.ConnectionError>(noServer.connect(listener))
        assertFalse(noServer.connected)
    }

    @Test
    fun `connect with retryConnectionOnFailure succeeds once the server is up`() = runBlocking {
        val port = freePort()
        val sockrates = client(port, SockratesConfiguration(retryConnectionOnFailure = true))

        // connect runs in its own coroutine and keeps retrying while nothing listens. One second
        // later the stub starts on that port, and the await returns Success. The failed tries must
        // have reported ConnectFailed.
        val result = async { sockrates.connect(listener) }
        delay(1_000)
        startStub(port)

        assertEquals(SockratesResult.Success(Unit), result.await())
        assertTrue(listener.states.contains(WebSocketConnectionState.ConnectFailed))
    }

    @Test
    fun `text and bytes are sent and their echoes reach the listener`() = runBlocking {
        val sockrates = client(startStub().second)
        sockrates.connect(listener)
        // Sent encoded as a binary frame, echoed by the stub, and expected back at the listener as
        // a decoded message equal to this one.
        val message = socketMessage {
            event = 5
            messageId = "bytes"
        }

        sockrates.send("hello")
        sockrates.send(Proto.encode(message))

        waitUntil { listener.calls.contains("text:hello") && listener.messages.contains(message) }
    }

    @Test
    fun `event messages reach subscribers until they unsubscribe or are cleared`() = runBlocking {
        val sockrates = client(startStub().second)
        // Before connect, send fails with SocketNotConnected instead of queuing the message.
        assertFailure<SendFailureReason.SocketNotConnected>(sockrates.send(event = 1))
        sockrates.connect(listener)
        val first = RecordingEventListener()
        val second = RecordingEventListener()
        // Both subscribers are under event 1, so the echo of message "a" reaches each of them
        // once.
        sockrates.subscribe(1, first)
        sockrates.subscribe(1, second)

        assertEquals(SockratesResult.Success(Unit), sockrates.send(1, "a", byteArrayOf(9)))
        waitUntil { first.ids == listOf("a") && second.ids == listOf("a") }

        // After first unsubscribes, only second receives "b".
        sockrates.unsubscribe(1, first)
        sockrates.send(1, "b")
        waitUntil { second.ids == listOf("a", "b") }
        // After clear, no subscriber receives "c". The wait is on the listener getting the echo of
        // "c", which ensures it arrived before the asserts that follow.
        sockrates.clear()
        sockrates.send(1, "c")
        waitUntil { listener.messages.any { it.messageId == "c" } }

        assertEquals(listOf("a"), first.ids)
        assertEquals(listOf("a", "b"), second.ids)
    }

    @Test
    fun `requestResponse returns the reply with the same messageId`() = runBlocking {
        val sockrates = client(startStub().second)
        // Before connect, requestResponse fails with SocketNotConnected.
        assertFailure<RequestResponseFailureReason.SocketNotConnected>(sockrates.requestResponse(1))
        sockrates.connect(listener)

        // The stub echoes the request, so the reply matched by "req-1" carries the same event,
        // messageId and payload.
        val reply = sockrates.requestResponse(2, "req-1", "question".toByteArray())

        reply as SockratesResult.Success
        assertEquals(2, reply.value.event)
        assertEquals("req-1", reply.value.messageId)
        assertEquals("question", reply.value.payload.utf8())
    }

    @Test
    fun `requestResponse times out against a server that never answers`() = runBlocking {
        val port = freePort()
        // This server reads and discards every frame and never replies.
        startServer(port) { for (frame in incoming) Unit }
        val sockrates = client(port, SockratesConfiguration(responseTimeoutInMillis = 300))
        sockrates.connect(listener)

        val started = System.currentTimeMillis()
        // Waits responseTimeoutInMillis, here 300, for a reply to "req-1". It then fails with
        // ResponseTimeout carrying that 300, after at least 300 ms.
        val reply = sockrates.requestResponse(2, "req-1")

        val reason = assertFailure<RequestResponseFailureReason.ResponseTimeout>(reply)
        assertEquals(300, reason.timeoutInMillis)
        assertTrue(System.currentTimeMillis() - started >= 300)
    }

    @Test
    fun `each ping is answered with a pong and never reaches the listener`() = runBlocking {
        // The stub sends "2" every 100 ms. The client must answer each with "3", which the stub
        // records.
        val (stub, port) = startStub(pingIntervalMillis = 100)
        val sockrates = client(port)
        sockrates.connect(listener)

        // Three pongs show that the client answers each ping, not just the first one.
        waitUntil { stub.receivedTexts.count { it == "3" } >= 3 }

        // Pings are handled inside the client, so no text callback reaches the listener.
        assertTrue(listener.calls.none { it.startsWith("text:") })
    }

    @Test
    fun `disconnect closes the session and tells the listener`() = runBlocking {
        val sockrates = client(startStub().second)
        sockrates.connect(listener)

        // The client closes with code 1000 and "Connection closed by client". The listener gets
        // onClosed, and the last state it sees is Disconnected with those values.
        sockrates.disconnect()

        assertFalse(sockrates.connected)
        waitUntil { listener.calls.contains("closed:Connection closed by client") }
        assertEquals(
            WebSocketConnectionState.Disconnected(1000, "Connection closed by client"),
            listener.states.last()
        )
    }

    @Test
    fun `a missed ping closes the session with the ping timeout`() = runBlocking {
        // This stub sends no pings, so after 300 ms without one the client closes the session
        // itself, ending in Disconnected(3002, "Ping timeout").
        val sockrates = client(
            startStub().second,
            SockratesConfiguration(disconnectOnPingTimeout = true, pingTimeoutInMillis = 300)
        )
        sockrates.connect(listener)

        waitUntil { !sockrates.connected }
        waitUntil { listener.states.last() == WebSocketConnectionState.Disconnected(3002, "Ping timeout") }
    }

    @Test
    fun `a close from the server is reported without reconnecting`() = runBlocking {
        val port = freePort()
        // The server closes each session at once, with code 4000 and reason "bye".
        startServer(port) { close(CloseReason(4000, "bye")) }
        val sockrates = client(port)
        sockrates.connect(listener)

        waitUntil { listener.calls.contains("closed:bye") }
        assertFalse(sockrates.connected)
        // After 300 ms more, the last state is still Disconnected(4000, "bye"), so no reconnect
        // states follow a close from the server.
        delay(300)
        assertEquals(WebSocketConnectionState.Disconnected(4000, "bye"), listener.states.last())
    }

    @Test
    fun `after a drop the client reconnects once the server is back`() = runBlocking<Unit> {
        val (stub, port) = startStub()
        // Fifty attempts leave room for the retries made while the server is down.
        val sockrates = client(port, SockratesConfiguration(maxReconnectionAttempts = 50))
        sockrates.connect(listener)

        // Stopping the stub drops the connection. Waiting for ReconnectAttemptFailed(1) confirms
        // that at least one attempt failed before the stub returns on the same port.
        stub.stop()
        waitUntil { listener.states.contains(WebSocketConnectionState.ReconnectAttemptFailed(1)) }
        startStub(port)
        waitUntil { listener.states.last() == WebSocketConnectionState.Reconnected }

        // The drop is reported through onError and the Reconnecting state, and a request works on
        // the new session.
        assertTrue(listener.calls.any { it.startsWith("error:") })
        assertTrue(listener.states.contains(WebSocketConnectionState.Reconnecting))
        assertInstanceOf(SockratesResult.Success::class.java, sockrates.requestResponse(1, "again"))
    }

    @Test
    fun `after a drop with no server back reconnection gives up, and tries again after the next drop`() =
        runBlocking {
            val (stub, port) = startStub()
            // With two attempts and no server, both fail and reconnection ends in ReconnectFailed,
            // leaving the client disconnected.
            val sockrates = client(port, SockratesConfiguration(maxReconnectionAttempts = 2))
            sockrates.connect(listener)

            stub.stop()
            waitUntil { listener.states.last() == WebSocketConnectionState.ReconnectFailed }
            assertFalse(sockrates.connected)

            // A manual connect to a new stub succeeds. Stopping it drops the session again, so a
            // second full round of reconnection must run.
            val (again, _) = startStub(port)
            assertEquals(SockratesResult.Success(Unit), sockrates.connect(listener))
            again.stop()
            waitUntil { listener.states.count { it == WebSocketConnectionState.ReconnectFailed } == 2 }

            // AttemptingReconnect counts 0 then 1 in each round, so the count starts again at 0
            // after the second drop.
            assertEquals(
                listOf(0, 1, 0, 1),
                listener.states.filterIsInstance<WebSocketConnectionState.AttemptingReconnect>().map { it.attemptsTillNow }
            )
        }

    /**
     * Asserts that the result is a Failure whose reason is an R, and returns that reason typed as
     * R for further checks.
     */
    private inline fun <reified R> assertFailure(result: SockratesResult<*, *>): R {
        assertInstanceOf(SockratesResult.Failure::class.java, result)
        return assertInstanceOf(R::class.java, (result as SockratesResult.Failure).reason)
    }

    /**
     * Records connection states, the messages decoded from binary frames, and the other callbacks
     * as strings such as "open", "text:…", "closed:…" and "error:…".
     */
    private class RecordingListener : SockratesWSListener {
        val states = CopyOnWriteArrayList<WebSocketConnectionState>()
        val calls = CopyOnWriteArrayList<String>()
        val messages = CopyOnWriteArrayList<SocketMessage>()

        override fun onConnectionStateChanged(sockrates: Sockrates, connectionState: WebSocketConnectionState) {
            states.add(connectionState)
        }

        override fun onOpen(client: Sockrates?) {
            calls.add("open")
        }

        override fun onMessage(client: Sockrates?, message: String) {
            calls.add("text:$message")
        }

        override fun onMessage(client: Sockrates?, message: SocketMessage) {
            messages.add(message)
        }

        override fun onClosed(client: Sockrates?, reason: String?) {
            calls.add("closed:$reason")
        }

        override fun onError(client: Sockrates?, reason: String?) {
            calls.add("error:$reason")
        }
    }

    /**
     * Records the messageId of each event it receives, in arrival order.
     */
    private class RecordingEventListener : SockratesEventListener {
        val ids = CopyOnWriteArrayList<String>()

        override fun onEvent(sockrates: Sockrates, event: Int, data: SocketMessage) {
            ids.add(data.messageId)
        }
    }
}
