/*
 * Runs WebSocketManager against a MockWebServer whose dispatcher counts accepted upgrade requests
 * and answers each through the replaceable answer function. setUp points the ralrelor.ws_url
 * property at that server and stores a user holding token-1 so the manager can authenticate.
 * tearDown force-disconnects the manager and restores the earlier property. serverSide records
 * incoming text frames and answers client closes after half a second, which lets a test see a
 * close arrive late. waitFor polls a condition every 50 ms for up to 10 s of real time.
 */
package com.ralrelor.app.manager

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.di.NetworkModule
import com.ralrelor.app.di.WebSocketModule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith

/** The WebSocket session's connection handling, against a WebSocket server of its own. */
@RunWith(AndroidJUnit4::class)
class WebSocketManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private var savedUrl: String? = null
    private lateinit var manager: WebSocketManager

    /**
     * Counts only upgrades that passed the token check; tests compare it with 1 or 2 to tell how
     * many sockets the manager opened.
     */
    private val upgrades = AtomicInteger()

    /** How the server answers this test's n-th upgrade request (from 1). */
    private var answer: (Int) -> MockResponse = { MockResponse().withWebSocketUpgrade(serverSide) }

    /**
     * Filled from the mock server's threads, hence copy-on-write.
     */
    private val received = CopyOnWriteArrayList<String>()

    /** The server's side of a socket: it keeps what it receives and answers a close after half a second. */
    private val serverSide = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            received += text
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The close is answered on a separate thread after 500 ms, so the client's old socket
            // finishes well after a replacement may have opened.
            thread { Thread.sleep(500); webSocket.close(1000, null) }
        }
    }

    @Before
    fun setUp() {
        // A refused request never reaches answer, so upgrades counts only this test's sockets.
        server.dispatcher = object : Dispatcher() {
            // Sockets of earlier tests' managers, which reconnect to the same property, are refused.
            override fun dispatch(request: RecordedRequest) =
                if (request.requestUrl?.queryParameter("token") !in listOf("token-1", "service")) MockResponse().setResponseCode(404)
                else answer(upgrades.incrementAndGet())
        }
        server.start()
        // The earlier value is kept so tearDown can restore it, or clear the property when there
        // was none.
        savedUrl = System.getProperty("ralrelor.ws_url")
        System.setProperty("ralrelor.ws_url", server.url("/ws/vpn/").toString().replaceFirst("http", "ws"))
        val userDao = DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(app))
        val api = NetworkModule.provideApiService(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient()))
        val users = UserRepository(api, userDao)
        // token-1 is the only user token the dispatcher accepts.
        runBlocking { users.insertUser(UserEntity(1, "someone", "token-1", null)) }
        manager = WebSocketManager(WebSocketModule.provideWebSocketClient(), users, null, app)
    }

    @After
    fun tearDown() {
        manager.disconnect(forceDisconnect = true)
        server.shutdown()
        savedUrl?.let { System.setProperty("ralrelor.ws_url", it) } ?: System.clearProperty("ralrelor.ws_url")
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // with the named wait after about 10 s.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun messagesQueuedWhileDisconnectedOpenOneSocketAndAreSent() {
        // Three sends without any connect call: they must be queued, carried over a single socket
        // and delivered in order.
        repeat(3) { manager.sendMessage("""{"action":"m$it"}""") }
        waitFor("the three messages") { received.size == 3 }
        assertEquals(listOf("m0", "m1", "m2"), received.map { JSONObject(it).getString("action") })
        // The extra half second gives an unwanted second upgrade time to appear before the count
        // is checked.
        Thread.sleep(500)
        assertEquals(1, upgrades.get())
    }

    @Test
    fun nothingIsSentBeforeTheHandshakeAndAFailedHandshakeAcksNothing() {
        // The 401 comes only after a 2 s header delay, which keeps the handshake pending while the
        // test checks that nothing counts as connected.
        answer = { MockResponse().setResponseCode(401).setHeadersDelay(2, TimeUnit.SECONDS) }
        var acked = false
        manager.sendMessage("""{"action":"connect_vpn"}""", onAck = { acked = true })
        assertFalse(manager.isSocketConnected())
        waitFor("failed handshake") { upgrades.get() == 1 }
        // Waits past the 2 s delay so the refused handshake has completed before checking that the
        // ack callback never ran.
        Thread.sleep(2500)
        assertFalse(manager.isSocketConnected())
        assertFalse(acked)
    }

    @Test
    fun lateCloseOfAReplacedSocketLeavesTheNewOneConnected() {
        manager.connect()
        waitFor("first socket") { manager.isSocketConnected() }
        // Replaces a live socket; the server's delayed close of the first socket then arrives, and
        // it must not mark the new socket disconnected.
        manager.forceReconnect()
        waitFor("second socket") { upgrades.get() == 2 && manager.isSocketConnected() }
        // The first socket's close is answered now.
        Thread.sleep(1000)
        assertTrue(manager.isSocketConnected())
        // The socket check and the isConnected state flow must both still report the connection.
        assertTrue(manager.isConnected.value)
    }

    @Test
    fun serviceModeReconnectsToItsUrlAfterAnAbnormalClose() {
        // No user repository here: the token travels in the URL passed to connectWithUrl.
        manager = WebSocketManager(WebSocketModule.provideWebSocketClient(), null, null, app)
        answer = { n ->
            MockResponse().withWebSocketUpgrade(if (n > 1) serverSide else object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    webSocket.close(1011, "server restart")
                }
            })
        }
        manager.connectWithUrl(System.getProperty("ralrelor.ws_url") + "?token=service")
        // A second accepted upgrade shows the manager reconnected to the same URL without being
        // asked.
        waitFor("reconnect") { upgrades.get() == 2 && manager.isSocketConnected() }
    }
}
