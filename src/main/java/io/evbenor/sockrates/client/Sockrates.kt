/*
 * Wraps a Ktor WebSocket client for one URL: it opens a session, reads incoming frames on a
 * background coroutine, and sends text, binary or protobuf-encoded SocketMessage frames. Two
 * fields drive the flow. readyState gates connect, disconnect, send and the close handlers, while
 * connectionState is what listeners see through setAndEmitConnectionState. Text frames equal to
 * "2" re-arm an optional ping timer and are answered with "3"; binary frames are decoded and
 * multicast through EventManager by event number. A read failure or a ping timeout closes the
 * session, and a read failure can also start tryReconnection with the configured backoff.
 */
package io.evbenor.sockrates.client

import io.evbenor.sockrates.client.backoff.Backoff
import io.evbenor.sockrates.client.backoff.ExponentialBackoff
import io.evbenor.sockrates.client.logger.ExternalLogger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.URLParserException
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import message.v1.SocketMessage
import message.v1.socketMessage

/**
 * url is used for the first connect and for every reconnect attempt, and it appears in each
 * ConnectFailureReason.
 */
class Sockrates(
    private val url: String,
    /**
     * Logger to log library info.
     */
    private val logger: ExternalLogger,

    /**
     * Configuration for WS.
     */
    private val config: SockratesConfiguration = SockratesConfiguration(),

    /**
     * Optional backoff for reconnection purpose.
     */
    private val backoff: Backoff = ExponentialBackoff(jitter = true)
) {

    /**
     * One client with the WebSockets plugin is shared by connect and every reconnect;
     * webSocketSession needs that plugin installed.
     */
    private val wsClient = HttpClient {
        install(WebSockets)
    }

    /**
     * Set by connect and reused by tryReconnection, disconnect and setAndEmitConnectionState;
     * while it is null, state changes reach no listener.
     */
    private var wsListener: SockratesWSListener? = null

    /**
     * Websocket session to send and receive messages.
     */
    private var wsSession: DefaultClientWebSocketSession? = null

    /**
     * @see[WebSocketReadyState]
     */
    private var readyState: WebSocketReadyState = WebSocketReadyState.CLOSED

    /**
     * Holds a value before connect is first called; it is written on every transition and passed
     * to the listener, but never read to make decisions.
     */
    private var connectionState: WebSocketConnectionState =
        WebSocketConnectionState.Disconnected(CloseReason.Codes.NORMAL.code,
            "Client has not started connection yet")

    /**
     * True while tryReconnection loops. It makes connect refuse, and it lets disconnect proceed
     * even when readyState is CLOSED.
     */
    private var reconnecting = false

    /**
     * Maps event numbers to listeners; it is filled by subscribe and by requestResponse's
     * temporary listener, and read when binary frames arrive.
     */
    private val eventManager = EventManager<Int, SockratesEventListener>(logger)

    /**
     * SupervisorJob keeps one failing child (reader, timer, send) from cancelling the others;
     * disconnect cancels only the children, so the scope stays usable for a later connect.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Reader of the current session; it is replaced on each connect or reconnect and cancelled by
     * disconnectOnPingTimeout.
     */
    private var readMessagesJob: Job? = null

    /**
     * Delayed job that triggers disconnectOnPingTimeout when no ping arrives in time.
     */
    private var pingTimeoutJob: Job? = null

    private var disconnectOnPingTimeoutJob: Job? = null

    /**
     * Method to start websocket connection.
     *
     * This is a suspending method. Call this from a coroutine.
     */
    tailrec suspend fun connect(wsListener: SockratesWSListener): SockratesResult<Unit, ConnectFailureReason> {
        // OPEN, CONNECTING or a running reconnect loop, and CLOSING each give their own failure;
        // only CLOSED gets past these checks.
        if (readyState == WebSocketReadyState.OPEN) {
            return SockratesResult.Failure(ConnectFailureReason.SocketAlreadyConnected(url))
        }

        if (readyState == WebSocketReadyState.CONNECTING || reconnecting) {
            return SockratesResult.Failure(ConnectFailureReason.SocketAlreadyConnecting(url))
        }

        if (readyState == WebSocketReadyState.CLOSING) {
            return SockratesResult.Failure(ConnectFailureReason.SocketClosing(url))
        }

        // Stored before connecting so the Connecting state emitted inside connectInternal already
        // reaches this listener.
        this.wsListener = wsListener

        // Success and the invalid-URL case return straight from inside the try; the other failures
        // become this value and can be retried below.
        val connectFailureReason: SockratesResult<Unit, ConnectFailureReason> = try {
            logger.info("Sockrates: connecting..")
            wsSession = connectInternal()
            // Cancels a timer left from an earlier session before arming a new one, so an old
            // timer cannot close this session.
            clearPingTimeout()
            if (shouldSetPingTimeout(config))
                setPingTimeout(config.pingTimeoutInMillis)
            logger.debug("Sockrates: connected to ${wsSession?.call}")
            // onConnected runs before the Connected state is emitted, and both run on the main
            // dispatcher.
            runOnMain { wsListener.onConnected() }
            setAndEmitConnectionState(WebSocketConnectionState.Connected)
            // Read only once Connected is reported, so a close that comes at once is reported last.
            wsSession?.let {
                readMessagesJob = readIncomingMessages(it, wsListener = wsListener)
            }
            return SockratesResult.Success(Unit)
        } catch (e: CancellationException) {
            logger.error("Sockrates: error while connecting: ${e.message}")
            setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            throw e
        } catch (e: ResponseException) {
            logger.error(
                "Sockrates: error while connecting: ${e.response.status.value};" +
                    " ${e.message}"
            )
            setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            SockratesResult.Failure(ConnectFailureReason.ConnectionError(url, cause = e))
        } catch (e: URLParserException) {
            logger.error("Sockrates: error while connecting: Invalid WS URL ${e.message}")
            setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            return SockratesResult.Failure(ConnectFailureReason.InvalidWebSocketUrl(url))
        } catch (e: Exception) {
            logger.error("Sockrates: error while connecting: ${e.message}")
            setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            SockratesResult.Failure(ConnectFailureReason.ConnectionError(url, cause = e))
        }
        // With retrying on, a failing server is tried again every 800 ms (200 * 4) with no attempt
        // limit; tailrec turns the recursion into a loop so the stack does not grow.
        if (!config.retryConnectionOnFailure) return connectFailureReason
        // Retry the whole connect after a fixed delay.
        delay(200 * 4)
        return connect(wsListener)
    }


    /**
     * Util function to create a websocket session using Ktor client.
     */
    private suspend fun connectInternal(): DefaultClientWebSocketSession {
        // readyState moves from CLOSED to CONNECTING to OPEN on success, or back to CLOSED on any
        // exception, which is rethrown for connect or reconnectInternal to map.
        readyState = WebSocketReadyState.CONNECTING
        setAndEmitConnectionState(WebSocketConnectionState.Connecting)
        return try {
            val session = wsClient.webSocketSession(urlString = url)
            readyState = WebSocketReadyState.OPEN
            session
        } catch (e: Exception) {
            readyState = WebSocketReadyState.CLOSED
            throw e
        }
    }

    /**
     * Start reading frames from websocket session.
     */
    private suspend fun readIncomingMessages(
        wsSession: DefaultClientWebSocketSession,
        wsListener: SockratesWSListener?,
    ) = scope.launch {
        // Frames are handled one at a time in arrival order, and each handler waits for its
        // main-thread callback, so a slow listener delays the next frame.
        try {
            for (frame in wsSession.incoming) {
                when (frame) {
                    is Frame.Binary -> {
                        handleBinaryFrame(frame, wsListener)
                    }

                    is Frame.Text -> {
                        handleTextFrame(frame, wsListener)
                    }

                    is Frame.Close -> {
                        handleCloseFrame(frame, wsListener)
                        // After a Close frame the reader stops without reaching the closeReason
                        // check below.
                        return@launch
                    }

                    else -> {
                        logger.warn("Unknown Frame! -> $frame")
                    }
                }
            }
            // Ktor answers a close from the server itself and ends incoming without handing on
            // the Close frame; a drop ends it too, with 1006. The session's close reason tells
            // the two apart.
            val closeReason = wsSession.closeReason.await()
            // An abnormal end is rethrown so the catch below treats it as a dropped connection
            // that may reconnect; for example, code 1006 goes to onExceptionWhileReadingSocket,
            // while 1000 or no reason is reported through handleCloseFrame.
            if (closeReason?.code == CLOSE_CODE_CLOSED_ABNORMALLY) throw IOException(closeReason.message)
            handleCloseFrame(closeReason?.let { Frame.Close(it) } ?: Frame.Close(), wsListener)
        } catch (e: Exception) {
            // Cancelling this job also lands here, since CancellationException is an Exception;
            // the handler returns early when readyState is already CLOSING or CLOSED.
            onExceptionWhileReadingSocket(e, wsListener)
        }
    }

    /**
     * Raw send with no connected check; before any session exists the call does nothing.
     */
    suspend fun send(message: String) {
        wsSession?.send(Frame.Text(message))
    }

    /**
     * Sends one unfragmented binary frame (fin = true).
     */
    suspend fun send(message: ByteArray) {
        wsSession?.send(Frame.Binary(true, message))
    }

    /**
     * Emits an event, optionally with some binary data.
     *
     * @param event: [SocketMessage.event]
     * @param messageId: [SocketMessage.messageId]. If null, "abcd" is used.
     * @property payload: base64 encoded binary message
     */
    @SuppressWarnings("ReturnCount")
    suspend fun send(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): SockratesResult<Unit, SendFailureReason> {
        // Fails fast unless readyState is OPEN, without touching the session.
        if (!connected) {
            return SockratesResult.Failure(SendFailureReason.SocketNotConnected(event, messageId))
        }

        // Runs under the client's scope job, so disconnect's cancelChildren also cancels a send in
        // progress.
        return withContext(scope.coroutineContext) {
            val socketMessage = socketMessage {
                this.event = event
                // A null messageId becomes the fixed "abcd", so every call without an id shares
                // it.
                this.messageId = messageId ?: "abcd"
                payload?.let { payload ->
                    this.payload = payload
                }
                // Timestamp is in whole seconds; for example, 12,345 ms becomes 12.
                timestamp = System.currentTimeMillis() / 1000
            }
            try {
                val encoded = encode(socketMessage = socketMessage)
                wsSession?.send(encoded)
                SockratesResult.Success(Unit)
            } catch (e: Exception) {
                // The failure carries the caller's messageId, which is null when the default was
                // used.
                SockratesResult.Failure(SendFailureReason.Other(event, messageId, e))
            }
        }
    }

    /**
     * Sends an event, waits for a response before the specified timeout and returns the response.
     *
     * @param event: [SocketMessage.event]
     * @param messageId: [SocketMessage.messageId]. If null, "abcd" is used.
     * @property payload: base64 encoded binary message
     */
    @SuppressWarnings("TooGenericExceptionCaught")
    suspend fun requestResponse(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): SockratesResult<SocketMessage, RequestResponseFailureReason> {
        if (!connected) {
            return SockratesResult.Failure(
                RequestResponseFailureReason.SocketNotConnected(
                    event,
                    messageId
                )
            )
        }

        // Child of the scope's job, so disconnect also cancels a pending wait.
        val completableDeferred = CompletableDeferred<SocketMessage>(
            parent = scope.coroutineContext.job
        )
        // The same id goes out with the request and is matched against replies, so concurrent
        // calls sharing an id, including the default, can complete each other's wait.
        val requestId = messageId ?: "abcd"
        val responseListener = object : SockratesEventListener {
            override fun onEvent(sockrates: Sockrates, event: Int, data: SocketMessage) {
                // Only replies on the same event number with a matching messageId complete the
                // wait; complete ignores any later matches.
                if (data.messageId == requestId) {
                    completableDeferred.complete(data)
                }
            }
        }
        // Subscribing before sending means a reply that arrives immediately is not missed.
        subscribe(event, responseListener)
        // The send result is not checked, so a failed send only shows up as the timeout below.
        send(
            event = event,
            messageId = requestId,
            payload = payload
        )

        return try {
            withTimeout(config.responseTimeoutInMillis) {
                SockratesResult.Success(completableDeferred.await())
            }
        } catch (e: TimeoutCancellationException) {
            logger.error("Sockrates: requestResponse timeout after ${config.responseTimeoutInMillis}ms!!")
            SockratesResult.Failure(
                RequestResponseFailureReason.ResponseTimeout(
                    event = event,
                    messageId = messageId,
                    timeoutInMillis = config.responseTimeoutInMillis
                )
            )
        } catch (e: Exception) {
            logger.error("Sockrates: exception in requestResponse -> ${e.message}")
            SockratesResult.Failure(
                RequestResponseFailureReason.Other(
                    event = event,
                    messageId = messageId,
                    cause = e
                )
            )
        } finally {
            // Always remove the temporary response listener and release the wait
            unsubscribe(event, responseListener)
            // Cancelling a deferred that is already complete changes nothing, so this only matters
            // on timeout or error.
            completableDeferred.cancel()
        }
    }

    /**
     * Subscribe to an event and add a listener.
     */
    fun subscribe(event: Int, eventListener: SockratesEventListener): Boolean {
        // Returns EventManager's result for the add.
        return eventManager.addListener(event, eventListener)
    }

    /**
     * Unsubscribe an event listener from specific socket message event.
     */
    fun unsubscribe(event: Int, eventListener: SockratesEventListener): Boolean {
        // Returns EventManager's result for the removal.
        return eventManager.removeListener(event, eventListener)
    }

    /**
     * Clean websocket related things and close connection.
     */
    suspend fun disconnect() {
        // Returns at once when already closed with no reconnect loop running, or while another
        // close is in progress.
        if (readyState == WebSocketReadyState.CLOSED && !reconnecting) {
            return
        }
        if (readyState == WebSocketReadyState.CLOSING) {
            return
        }
        // Clearing reconnecting first lets a later connect go ahead once this finishes.
        reconnecting = false
        readyState = WebSocketReadyState.CLOSING
        logger.info("Sockrates: Closing websocket session...")
        // Cancels the reader, the ping timer and any reconnect loop before closing; with
        // readyState CLOSING, the reader's exception handler returns without reporting.
        scope.coroutineContext.cancelChildren()
        val closeReason =
            CloseReason(CloseReason.Codes.NORMAL, "Connection closed by client")
        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED
        logger.debug("Sockrates: Websocket session closed")
        // The listener gets onDisconnected with normal code 1000, then the Disconnected state with
        // the same code and message.
        runOnMain { wsListener?.onDisconnected(closeReason) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message)
        )
    }

    /**
     * Clear event listeners if any.
     */
    fun clear() {
        // Only subscriptions are removed; the connection is left as it is.
        eventManager.clearAll()
    }

    /**
     * Indicates if websocket connection was successfully established and [disconnect] method wasn't called.
     */
    val connected: Boolean
        get() = readyState == WebSocketReadyState.OPEN

    /**
     * Deserialize binary frame, notify event subscribers and invoke [SockratesWSListener.internalOnMessage].
     */
    private suspend fun handleBinaryFrame(frame: Frame.Binary, wsListener: SockratesWSListener?) {
        // Decoding runs off the main thread; a frame that fails to decode throws out of the read
        // loop and is handled like a dropped connection.
        val socketMessage = decode(frame.readBytes())
        runOnMain {
            // Subscribers get the decoded message first, then the listener gets the raw bytes.
            notifyEventSubscribers(socketMessage)
            wsListener?.internalOnMessage(frame.readBytes())
        }
    }

    /**
     * Either handles ping, or notify event subscribers and invoke [SockratesWSListener.internalOnMessage].
     */
    private suspend fun handleTextFrame(frame: Frame.Text, wsListener: SockratesWSListener?) {
        // A text frame that is exactly "2" is a ping and never reaches the listener; any other
        // text goes to internalOnMessage unchanged.
        if (isCustomPing(frame)) {
            handleCustomPing()
        } else {
            runOnMain { wsListener?.internalOnMessage(frame.readText()) }
        }
    }

    /**
     * Invoke [SockratesWSListener.onDisconnected]
     */
    private suspend fun handleCloseFrame(frame: Frame.Close, wsListener: SockratesWSListener?) {
        // Marks CLOSED before notifying, so connected is already false in the callbacks; without a
        // readable reason, GOING_AWAY (1001) is reported.
        readyState = WebSocketReadyState.CLOSED
        val closeReason =
            frame.readReason() ?: CloseReason(
                CloseReason.Codes.GOING_AWAY,
                "Connection closed by server."
            )
        runOnMain { wsListener?.onDisconnected(closeReason) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message)
        )
    }

    /**
     * Re-arms the timer after the pong, so each ping gives the server a fresh pingTimeoutInMillis
     * window.
     */
    private suspend fun handleCustomPing() {
        clearPingTimeout()
        sendCustomPongMessage()
        if (shouldSetPingTimeout(config))
            setPingTimeout(config.pingTimeoutInMillis)
    }

    /**
     * Indicates if client should set a ping pong timeout or not.
     */
    private fun shouldSetPingTimeout(config: SockratesConfiguration): Boolean {
        // The timer is armed only when disconnectOnPingTimeout is configured.
        return config.disconnectOnPingTimeout
    }

    /**
     * Exclusively set a ping pong timeout.
     */
    @SuppressWarnings("SwallowedException")
    private fun setPingTimeout(timeoutInMillis: Long) {
        try {
            // Overwrites any stored job without cancelling it, so callers clear the old timer
            // first.
            pingTimeoutJob = setTimeout(timeoutInMillis) {
                // The close is launched as its own child of scope rather than run inside the timer
                // job.
                disconnectOnPingTimeoutJob = scope.launch { disconnectOnPingTimeout() }
            }
        } catch (e: Exception) {
            logger.error("Sockrates: Ping timeout exception -> ${e.message}")
        }
    }

    /**
     * Clear ping timeout job.
     */
    private fun clearPingTimeout() {
        // Only the stored timer is cancelled; a close already launched in
        // disconnectOnPingTimeoutJob keeps running.
        pingTimeoutJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
    }

    /**
     * Sends a custom pong message.
     */
    private suspend fun sendCustomPongMessage() {
        // Sent as a plain text frame through the raw send, not as a SocketMessage.
        send(CUSTOM_PONG_MESSAGE)
    }

    /**
     * Notifies event listeners for a [SocketMessage.event].
     */
    private fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // Listeners are chosen by the message's event number; each callback gets this client, the
        // event and the whole message.
        eventManager.multicastEvent(socketMessage.event) {
            it.onEvent(
                sockrates = this,
                event = socketMessage.event,
                data = socketMessage
            )
        }
    }

    private fun encode(socketMessage: SocketMessage): ByteArray {
        return Proto.encode(socketMessage)
    }

    private fun decode(message: ByteArray): SocketMessage {
        return Proto.decode(message)
    }

    private suspend fun disconnectOnPingTimeout() {
        // Skips when already closed or closing, so a timeout that races with disconnect or a
        // server close does nothing.
        if (readyState == WebSocketReadyState.CLOSED ||
            readyState == WebSocketReadyState.CLOSING
        ) {
            return
        }
        readyState = WebSocketReadyState.CLOSING
        logger.warn("Sockrates: Closing websocket session on Ping timeout...")
        // The reader is cancelled while CLOSING, so its handler returns and no reconnect follows a
        // ping timeout; only the state reports this close, and onDisconnected is not called.
        readMessagesJob?.cancel()
        // Closes with code 3002 and "Ping timeout", the same pair reported in the Disconnected
        // state below.
        wsSession?.close(CloseReason(CLOSE_CODE_PING_TIMEOUT, CLOSE_REASON_PING_TIMEOUT))
        readyState = WebSocketReadyState.CLOSED
        logger.debug("Sockrates: Websocket session closed on Ping timeout!")
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                CLOSE_CODE_PING_TIMEOUT,
                CLOSE_REASON_PING_TIMEOUT
            )
        )
    }

    private suspend fun tryReconnection() {
        // A second caller returns at once while a loop is running or the client is connected.
        if (connected || reconnecting) return

        reconnecting = true
        // Each run starts from the first attempt, also after an earlier run gave up or was stopped.
        backoff.reset()

        setAndEmitConnectionState(WebSocketConnectionState.Reconnecting)

        // Stops once a session opens or shouldTryReconnection turns false; after each failed
        // attempt it waits the next backoff delay.
        while (shouldTryReconnection()) {
            wsSession = try {
                reconnectInternal()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val backoffTime = backoff.nextBackoffMillis()
                delay(backoffTime)
                continue
            }
            // Leaves after the first success; connectInternal has already set readyState to OPEN.
            break
        }
        reconnecting = false

        // Reaching here without a connection means the attempt limit ran out.
        if (!connected) {
            setAndEmitConnectionState(WebSocketConnectionState.ReconnectFailed)
            return
        }

        // Backoff is reset after a success as well as at the start of each run.
        backoff.reset()
        clearPingTimeout()
        if (shouldSetPingTimeout(config))
            setPingTimeout(config.pingTimeoutInMillis)
        // Reconnected is emitted instead of Connected, and onConnected is not called again.
        setAndEmitConnectionState(WebSocketConnectionState.Reconnected)
        wsSession?.let {
            readMessagesJob = readIncomingMessages(it, wsListener = wsListener)
        }
    }

    private fun shouldTryReconnection(): Boolean {
        // Checked before every attempt, including the first.
        return backoff.attemptsTillNow < config.maxReconnectionAttempts && !connected
    }

    private suspend fun reconnectInternal(): DefaultClientWebSocketSession {
        return try {
            // Each attempt emits AttemptingReconnect, then either connectInternal's states or
            // ReconnectAttemptFailed, both with the same attempt count.
            setAndEmitConnectionState(
                WebSocketConnectionState
                    .AttemptingReconnect(attemptsTillNow = backoff.attemptsTillNow)
            )
            connectInternal()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("Sockrates: reconnection exception -> ${e.message}")
            setAndEmitConnectionState(
                WebSocketConnectionState.ReconnectAttemptFailed(attemptsTillNow = backoff.attemptsTillNow)
            )
            throw e
        }
    }

    private suspend fun runOnMain(block: () -> Unit) {
        // Suspends until the block finishes on the main dispatcher, so callers wait for the
        // listener before going on.
        withContext(Dispatchers.Main) {
            block()
        }
    }

    @SuppressWarnings("SwallowedException")
    private fun setTimeout(timeoutInMillis: Long, onTimeout: () -> Unit): Job {
        // The timer is a child of scope, so clearPingTimeout or disconnect stops it before
        // onTimeout runs; onTimeout runs on the scope's Default dispatcher.
        return scope.launch {
            try {
                delay(timeoutInMillis)
                onTimeout()
            } catch (e: CancellationException) {
                // Timeout was cleared or cancelled before it ran.
            }
        }
    }

    /**
     * Sets the connection state and emits state change to listener.
     */
    private suspend fun setAndEmitConnectionState(connectionState: WebSocketConnectionState) {
        // The field is set first, then the listener is called on the main dispatcher; with no
        // listener stored, only the field changes.
        this.connectionState = connectionState
        runOnMain {
            wsListener?.onConnectionStateChanged(this, this.connectionState)
        }
    }

    /**
     * Handles any exception from reading incoming frames. This is in place for TCP errors and such.
     */
    private suspend fun onExceptionWhileReadingSocket(
        exception: Exception,
        wsListener: SockratesWSListener?,
    ) {
        // Returns when the close was started locally (by disconnect or a ping timeout) or the
        // server already closed, so only unexpected errors lead to a reconnect.
        if (readyState == WebSocketReadyState.CLOSING ||
            readyState == WebSocketReadyState.CLOSED
        ) {
            return
        }
        logger.info("Sockrates: Detected disconnection! Trying to reconnect..")
        clearPingTimeout()
        val closeReason = CloseReason(
            CloseReason.Codes.GOING_AWAY,
            "Detected disconnection! Trying to reconnect..."
        )

        // CLOSING during the close makes disconnectOnPingTimeout and disconnect return early
        // instead of closing a second time.
        readyState = WebSocketReadyState.CLOSING
        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED

        // The listener hears disconnectOnException rather than onDisconnected; the state still
        // reports GOING_AWAY (1001).
        runOnMain { wsListener?.disconnectOnException(exception) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message)
        )

        // With autoReconnect off, the client stays CLOSED until connect is called again.
        if (!config.autoReconnect) return
        tryReconnection()
    }

    companion object {

        /**
         * Text payloads for the application-level ping and its reply; they are compared as whole
         * strings.
         */
        private const val CUSTOM_PING_MESSAGE = "2"

        private const val CUSTOM_PONG_MESSAGE = "3"

        /**
         * Close code that is both sent and reported when no ping arrives in time.
         */
        private const val CLOSE_CODE_PING_TIMEOUT = 3002.toShort()

        private const val CLOSE_REASON_PING_TIMEOUT = "Ping timeout"

        /**
         * RFC 6455's code for a connection that ended without a close frame.
         */
        private const val CLOSE_CODE_CLOSED_ABNORMALLY = 1006.toShort()

        /**
         * Indicates if [frame] is a ping message.(We assume ping message is string 2)
         */
        private fun isCustomPing(frame: Frame.Text): Boolean {
            // Compares the whole text, so "22" or "2 " is not a ping.
            return frame.readText() == CUSTOM_PING_MESSAGE
        }
    }
}
