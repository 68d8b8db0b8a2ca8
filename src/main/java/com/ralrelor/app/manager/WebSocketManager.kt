package com.ralrelor.app.manager

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralrelor.app.AppConfig
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.service.OpenVpnController
import com.ralrelor.app.v2ray.V2rayController
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

@Singleton
class WebSocketManager @Inject constructor(
    private val client: OkHttpClient,
    private val userRepository: UserRepository?, // Null in service mode
    private val openVpnController: OpenVpnController?, // Null in service mode
    @ApplicationContext private val context: Context
) {
    // Static instance for service mode
    companion object {
        /**
         * Volatile so a thread that skips the synchronized block still sees a fully constructed
         * instance.
         */
        @Volatile
        private var instance: WebSocketManager? = null
        
        fun getInstance(context: Context): WebSocketManager {
            // Double-checked: the lock is taken only while no instance exists, and the inner check
            // stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Create a minimal instance for service mode
                    val client = OkHttpClient.Builder()
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .proxy(Proxy.NO_PROXY) // Bypass proxy and VPN
                        .build()
                    
                    // Create without dependency injection for service mode
                    instance = WebSocketManager(
                        client = client,
                        userRepository = null,
                        openVpnController = null,
                        context = context.applicationContext
                    )
                    // This instance has no repository, so connect() can only reconnect to the URL
                    // that connectWithUrl stored. connectWithUrl is its way in.
                    instance!!
                }
            }
        }
    }
    private var webSocket: WebSocket? = null
    private var storedUrl: String? = null // Store the URL for reconnection
    /**
     * True from creating a socket until its onOpen or onFailure. connect() leaves such a socket
     * alone, as it does an open one, and connectMutex lets one connect() at a time check this.
     */
    private var handshakePending = false
    private val connectMutex = Mutex()
    private val connectionState = ConnectionState()
    /**
     * A concurrent queue because callers on any thread add messages while the processor coroutine
     * polls on IO.
     */
    private val messageQueue = ConcurrentLinkedQueue<QueuedMessage>()
    private val reconnectScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reconnectDelay = 2000L // Starting reconnect delay in milliseconds
    private val maxReconnectDelay = 32000L // Maximum reconnect delay in milliseconds
    private val heartbeatInterval = 15000L // 15 seconds heartbeat interval
    private var heartbeatJob: Job? = null
    private var queueProcessorJob: Job? = null
    
    // Add heartbeat verification mechanism
    private val _lastHeartbeatResponse = MutableStateFlow<Long?>(null)
    private val heartbeatTimeout = 3000L // 3 seconds timeout for heartbeat response
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> get() = _isConnected
    private val _messages = MutableLiveData<String>()
    val messages: LiveData<String> get() = _messages
    
    
    /**
     * The listener is shared, so the callbacks of a socket that was already replaced are ignored.
     * Sockets are assigned under the same lock, so a fast callback waits for its socket's assignment.
     */
    private fun isCurrent(socket: WebSocket) = synchronized(this) { socket === webSocket }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent(webSocket)) return
            handshakePending = false
            // The query string carries the access token, so it is left out of the log
            Timber.d("WebSocket connected successfully - URL: ${storedUrl?.substringBefore('?')}")
            Timber.d("Response headers: ${response.headers}")
            // A successful open restarts backoff from 2000 ms.
            reconnectDelay = 2000L // Reset reconnect delay on successful connection
            connectionState.active = true
            startHeartbeat()
            _isConnected.value = true

            // Restarts the processor so messages queued while disconnected are flushed.
            processQueue()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Timber.d("WebSocket received message: $text")
            try {
                val json = JSONObject(text)
                val messageType = json.optString("message", "")
                Timber.d("Parsed message type: $messageType")
                
                when (messageType) {
                    "VPN disconnected due to no traffic" -> {
                        Timber.w("VPN disconnected due to no traffic")
                        
                        // Show notification within app environment
                        CoroutineScope(Dispatchers.IO).launch {
                            // Send notification intent using broadcast
                            val intent = Intent(AppConfig.MSG_SHOW_NOTIFICATION)
                            intent.putExtra("title", "Your Subscription's Traffic is Finished!")
                            intent.putExtra("message", "You should buy a new subscription.")
                            context.sendBroadcast(intent)
                            
                            // Disconnect the VPN and stop the service
                            V2rayController.stopV2ray(context)
                            openVpnController?.stopVPN()
                        }
                    }
                    "No active subscription" -> {
                        Timber.w("No active subscription detected")
                        
                        // Show notification within app environment
                        CoroutineScope(Dispatchers.IO).launch {
                            // Send notification intent using broadcast
                            val intent = Intent(AppConfig.MSG_SHOW_NOTIFICATION)
                            intent.putExtra("title", "Active Subscription Required")
                            intent.putExtra("message", "You should buy a new subscription.")
                            context.sendBroadcast(intent)
                            
                            // Disconnect the VPN
                            V2rayController.stopV2ray(context)
                            openVpnController?.stopVPN()
                        }
                    }
                    "pong" -> {
                        // Received pong message
                        Timber.d("Received pong from server")
                    }
                    else -> {
                        Timber.d("Received other message type: $messageType")
                        // Handle other types of messages
                        _messages.postValue(text)
                    }
                }
                
                // Heartbeat pong response
                if (json.optString("action", "") == "pong") {
                    Timber.d("Received heartbeat pong response")
                    // Update heartbeat timestamp for verification mechanism
                    _lastHeartbeatResponse.value = System.currentTimeMillis()
                }
            } catch (e: JSONException) {
                Timber.e(e, "Error parsing JSON message: $text")
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Timber.e(t, "WebSocket error occurred")
            Timber.e("Response: ${response?.code} - ${response?.message}")
            if (!isCurrent(webSocket)) return
            handshakePending = false
            connectionState.active = false
            stopHeartbeat()
            scheduleReconnection()
            _isConnected.value = false
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Timber.d("WebSocket closing - Code: $code, Reason: $reason")
            // Echoes the peer's code and reason to finish the closing handshake. The reconnect
            // decision is left to onClosed.
            webSocket.close(code, reason)
            if (!isCurrent(webSocket)) return
            connectionState.active = false
            stopHeartbeat()
            _isConnected.value = false
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Timber.d("WebSocket closed - Code: $code, Reason: $reason")
            if (!isCurrent(webSocket)) return
            connectionState.active = false
            stopHeartbeat()

            // Only reconnect if it wasn't a normal closure
            if (code != 1000) {
                Timber.w("Abnormal closure detected, scheduling reconnection")
                scheduleReconnection()
            }
            _isConnected.value = false
        }
    }

    fun connect() {
        Timber.d("Attempting to connect WebSocket (direct connection, bypassing VPN)")
        CoroutineScope(Dispatchers.IO).launch {
            connectMutex.lock()
            try {
                if (handshakePending || isSocketConnected()) {
                    Timber.d("WebSocket already connected or connecting")
                    return@launch
                }
                // Check if userRepository is available (service mode might not have it)
                if (userRepository == null) {
                    // Service mode has no token: it reconnects to the URL that connectWithUrl stored
                    Timber.w("UserRepository is null in service mode, reconnecting to the stored URL")
                    storedUrl?.let { connectWithUrl(it) }
                    return@launch
                }
                val user = userRepository.user.firstOrNull()
                if (user != null) {
                    // The token travels in the query string, which is why logged URLs are cut at
                    // '?'.
                    storedUrl = AppConfig.WS_URL + "?token=" + user.accessToken
                    Timber.d("Generated WebSocket URL with token")
                } else {
                    Timber.e("User not logged in. Cannot connect to WebSocket.")
                    return@launch
                }
                
                if (storedUrl != null) {
                    // Close existing connection if any
                    if (webSocket != null) {
                        Timber.d("Cleaning up existing WebSocket connection")
                        // The old socket is closed with code 1000, so its own onClosed does not
                        // start a competing reconnect.
                        cleanupExistingConnection()
                    }

                    // Create new connection
                    val request = Request.Builder()
                        .url(storedUrl!!)
                        .build()

                    // The socket is marked active only by its onOpen, once the handshake is done.
                    // isSocketConnected and the queue processor both read this flag.
                    handshakePending = true
                    connectionState.active = false
                    _isConnected.value = false
                    synchronized(this@WebSocketManager) { webSocket = client.newWebSocket(request, listener) }
                    Timber.d("New WebSocket connection initiated: ${storedUrl?.substringBefore('?')}")
                } else {
                    Timber.e("storedUrl is null. user: $user")
                }
            } catch (e: Exception) {
                Timber.e(e, "Error connecting to WebSocket")
                connectionState.active = false
                scheduleReconnection()
                _isConnected.value = false
            } finally {
                connectMutex.unlock()
            }
        }
    }

    private fun cleanupExistingConnection() {
        try {
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
        } catch (e: Exception) {
            Timber.e(e, "Error closing existing WebSocket connection")
        }
    }

    /**
     * The default false leaves everything running. Only true stops the heartbeat, the queue
     * processor and pending reconnects.
     */
    fun disconnect(forceDisconnect: Boolean = false) {
        // Only disconnect if explicitly requested
        if (forceDisconnect) {
            connectionState.active = false
            stopHeartbeat()
            stopQueueProcessor()
            webSocket?.close(1000, "Normal Closure")
            webSocket = null
            handshakePending = false
            // Cancels every child of reconnectScope: pending reconnects plus the heartbeat and
            // queue jobs. The scope itself stays usable for later connects.
            reconnectScope.coroutineContext.cancelChildren()
            _isConnected.value = false
            Timber.d("WebSocket disconnected")
        } else {
            Timber.d("WebSocket disconnect requested but not forced - keeping connection alive")
        }
    }

    private fun startHeartbeat() {
        Timber.d("Starting WebSocket heartbeat")
        // Cancelling first keeps a repeated onOpen from leaving two ping loops running.
        stopHeartbeat() // Stop any existing heartbeat
        
        heartbeatJob = reconnectScope.launch {
            // The loop ends when the active flag turns false or the job is cancelled. The first
            // ping goes out 15 s after open.
            while (connectionState.active) {
                    delay(heartbeatInterval)
                    if (webSocket != null) {
                        try {
                            val heartbeatMessage = JSONObject().apply {
                                put("action", "ping")
                            }.toString()
                            
                            Timber.d("Sending heartbeat ping")
                            if (webSocket?.send(heartbeatMessage) != true) {
                                Timber.w("Failed to send heartbeat ping, reconnecting...")
                                // The loop exits after requesting a new connection. The next
                                // heartbeat is started by the new socket's onOpen.
                                connect()
                                break
                            } else {
                                Timber.d("Heartbeat ping sent successfully")
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Error sending heartbeat")
                            connect()
                            break
                        }
                    } else {
                        Timber.w("WebSocket is null during heartbeat, reconnecting...")
                        connect()
                        break
                    }
                }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun scheduleReconnection() {
        reconnectScope.launch {
                delay(reconnectDelay)
                // Reconnects only if nothing marked the socket active during the wait and a URL
                // was stored. The backoff doubles after each attempt: 2000, 4000, 8000, 16000,
                // 32000 ms, then stays at 32000. onOpen and forceReconnect reset it to 2000.
                if (!connectionState.active && storedUrl != null) {
                    Timber.d("Reconnecting WebSocket...")
                    connect()
                    // Exponential backoff with max delay
                    reconnectDelay = (reconnectDelay * 2).coerceAtMost(maxReconnectDelay)
                }
        }
    }

    private fun processQueue() {
        stopQueueProcessor() // Stop any existing processor
        queueProcessorJob = reconnectScope.launch {
                while (isActive) {
                        // Nothing is polled while the socket is inactive or null. In that case the
                        // loop rechecks every second.
                        if (connectionState.active && webSocket != null && messageQueue.isNotEmpty()) {
                            val message = messageQueue.poll()
                            if (message != null) {
                                try {
                                    val sent = webSocket?.send(message.message) ?: false
                                    if (sent) {
                                        Timber.d("Queued message sent successfully: ${message.message}")
                                        // OkHttp's send returns true once the frame is enqueued
                                        // for writing. onAck therefore means accepted locally, not
                                        // received by the server.
                                        message.onAck?.invoke() // Call the callback if message sent
                                    } else {
                                        // Retry logic
                                        if (message.attempts < message.maxRetries) {
                                            message.attempts++
                                            messageQueue.add(message) // Re-add to queue for retry
                                            Timber.w("Failed to send queued message, will retry later (attempt ${message.attempts}/${message.maxRetries})")
                                            delay(message.retryDelay)
                                        } else {
                                            Timber.e("Failed to send message after ${message.maxRetries} attempts: ${message.message}")
                                        }
                                    }
                                } catch (e: Exception) {
                                    Timber.e(e, "Error sending queued message")
                                    // Retry logic
                                    if (message.attempts < message.maxRetries) {
                                        // On an exception the message is re-added without waiting
                                        // retryDelay. Only the 100 ms gap below applies.
                                        message.attempts++
                                        messageQueue.add(message) // Re-add to queue for retry
                                    }
                                }
                                delay(100) // Small delay between messages
                            }
                        } else {
                            delay(1000) // Wait before checking again if connection is not active
                        }
                }
        }
    }

    private fun stopQueueProcessor() {
        queueProcessorJob?.cancel()
        queueProcessorJob = null
    }

    /**
     * Check if WebSocket connection exists and is active, then send heartbeat to verify connection
     * @return Boolean indicating if connection is reliable
     */
    suspend fun ensureConnectionBeforeSend(): Boolean {
        // If not connected, try to connect and wait for up to 3 seconds
        if (!isSocketConnected()) {
            Timber.d("WebSocket not connected, attempting to connect...")
            connect()

            // Wait up to 3 seconds for connection
            for (i in 1..10) {
                delay(300)
                if (isSocketConnected()) {
                    break
                }
            }

            // If still not connected, return false
            if (!isSocketConnected()) {
                Timber.e("Failed to establish WebSocket connection")
                return false
            }
        }

        // Now send heartbeat to verify connection
        Timber.d("Sending verification heartbeat before important message")
        val heartbeatMessage = JSONObject().apply {
            put("action", "ping")
        }.toString()

        // Reset the last heartbeat response time
        _lastHeartbeatResponse.value = null

        // Send ping
        if (webSocket?.send(heartbeatMessage) != true) {
            Timber.e("Failed to send heartbeat ping")
            return false
        }

        // Wait for pong response with timeout
        val startTime = System.currentTimeMillis()
        // Polls every 100 ms for up to heartbeatTimeout, about 30 checks in 3000 ms. Any pong
        // counts, including one that answers the periodic heartbeat.
        while (System.currentTimeMillis() - startTime < heartbeatTimeout) {
            if (_lastHeartbeatResponse.value != null) {
                Timber.d("Heartbeat verification successful")
                return true
            }
            delay(100)
        }

        Timber.e("Heartbeat verification timed out")
        // Connection might be stale, force reconnect
        forceReconnect()
        return false
    }

    fun sendMessage(
        message: String,
        maxRetries: Int = 3,
        retryDelay: Long = 2000,
        onAck: (() -> Unit)? = null,
        isImportant: Boolean = false // Indicates an important message that needs connection verification
    ) {
        Timber.d("Attempting to send message: $message")

        // For important messages, verify connection before sending
        if (isImportant) {
            // Launched off the caller's thread because verification can suspend for about 6
            // seconds: 3 s waiting to connect plus 3 s waiting for a pong.
            CoroutineScope(Dispatchers.IO).launch {
                if (ensureConnectionBeforeSend()) {
                    Timber.d("Connection verified, sending important message")
                    queueMessage(message, maxRetries, retryDelay, onAck)
                } else {
                    Timber.e("Cannot send important message - WebSocket connection is not reliable")
                    // Queue the message anyway, it will be sent when connection is established
                    queueMessage(message, maxRetries, retryDelay, onAck)
                }
            }
        } else {
            // For regular messages, just queue them
            queueMessage(message, maxRetries, retryDelay, onAck)
        }
    }

    /**
     * Internal method to queue a message
     */
    private fun queueMessage(
        message: String,
        maxRetries: Int = 3,
        retryDelay: Long = 2000,
        onAck: (() -> Unit)? = null
    ) {
        val queuedMessage = QueuedMessage(
            message = message,
            onAck = onAck,
            attempts = 0,
            maxRetries = maxRetries,
            retryDelay = retryDelay
        )
        messageQueue.add(queuedMessage)
        Timber.d("Message added to queue. Queue size: ${messageQueue.size}")

        // Ensure queue processor is running
        if (queueProcessorJob == null || queueProcessorJob?.isActive != true) {
            Timber.d("Starting queue processor")
            processQueue()
        }

        // Try to connect if not already connected
        if (!connectionState.active || webSocket == null) {
            Timber.w("WebSocket is not active, attempting to connect")
            connect()
        }
    }

    fun isSocketConnected(): Boolean {
        return webSocket != null && connectionState.active
    }

    fun sendDisconnectVPN() {
        // NOTE: Server uses the last active connection (VPN connection)
        val jsonObject = JSONObject().apply {
            put("action", "disconnect_vpn")
        }

        val message = jsonObject.toString()
        Timber.d("Sending generic disconnect_vpn message (server will use last active connection)")
        sendMessage(message, isImportant = true)
    }

    fun forceReconnect() {
        Timber.d("Force reconnecting WebSocket...")
        // The delay is reset before connecting. connect closes any existing socket first.
        reconnectDelay = 2000L // Reset delay
        // The current socket no longer counts as connected, so connect() replaces it.
        connectionState.active = false
        connect()
    }
    
    /**
     * Direct connect method for service mode (bypasses VPN)
     * This ensures WebSocket always uses direct connection even when VPN is active
     */
    fun connectWithUrl(url: String) {
        try {
            if (webSocket != null) {
                cleanupExistingConnection()
            }

            storedUrl = url
            val request = Request.Builder()
                .url(url)
                .build()

            // Active only from onOpen, as in connect()
            handshakePending = true
            connectionState.active = false
            _isConnected.value = false
            synchronized(this) { webSocket = client.newWebSocket(request, listener) }
            Timber.d("Service mode: Connecting to WebSocket with direct connection (bypassing VPN)")
            // connectWithUrl does not go through queueMessage, so the processor is started here.
            // onOpen will restart it once the handshake completes.
            processQueue()
        } catch (e: Exception) {
            Timber.e(e, "Service mode: Error connecting to WebSocket")
            connectionState.active = false
            _isConnected.value = false
        }
    }
}
