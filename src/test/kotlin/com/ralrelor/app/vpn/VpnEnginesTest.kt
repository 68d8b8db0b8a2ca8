/*
 * Runs the real V2rayController and OpenVpnController connections against server configs from
 * BackendStub, wiring the API, repository and WebSocketManager by hand from the DI modules instead
 * of through Hilt. setUp clears the TrafficManager and TrafficDatabaseManager singletons by
 * reflection and registers receivers that record V2Ray states, upload speeds and notification
 * titles. It then creates a backend user and fetches the server list with that user's token. Tests
 * build a TrafficManager when they need one, start an engine, poll with waitFor until the engine
 * stops, and check the recorded broadcasts. tearDown stops both engines and the WebSocket and
 * clears the singletons again, so no state leaks into the next test.
 */
package com.ralrelor.app.vpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.AppConfig
import com.ralrelor.app.TestBackend
import com.ralrelor.app.data.models.Server
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.di.NetworkModule
import com.ralrelor.app.di.WebSocketModule
import com.ralrelor.app.manager.ServerTestManager
import com.ralrelor.app.manager.TestMode
import com.ralrelor.app.manager.TrafficDatabaseManager
import com.ralrelor.app.manager.TrafficManager
import com.ralrelor.app.manager.WebSocketManager
import com.ralrelor.app.service.OpenVpnController
import com.ralrelor.app.v2ray.V2rayController
import com.ralrelor.app.v2ray.utils.V2rayConstants
import com.ralrelor.app.v2ray.utils.V2rayConstants.CONNECTION_STATES
import de.blinkt.openvpn.OnVPNStatusChangeListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(AndroidJUnit4::class)
class VpnEnginesTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val api = NetworkModule.provideApiService(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient()))
    private val userRepository = UserRepository(api, DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(app)))
    private val openVpn = OpenVpnController()
    /**
     * WebSocketManager is given this same OpenVpnController, so a backend message arriving on the
     * socket can stop the OpenVPN tunnel that the tests start.
     */
    private val webSocket = WebSocketManager(WebSocketModule.provideWebSocketClient(), userRepository, openVpn, app)
    /**
     * These are copy-on-write lists because receivers add to them on the main looper and the
     * OpenVPN listener adds from the helper's worker thread, while the test thread reads them.
     */
    private val states = CopyOnWriteArrayList<CONNECTION_STATES>()
    private val speeds = CopyOnWriteArrayList<String>()
    private val notifications = CopyOnWriteArrayList<String>()
    private val openVpnStatus = CopyOnWriteArrayList<String>()
    private lateinit var servers: List<Server>

    // One App per process in a real run: the process-wide instances start fresh with this test and the next App
    private fun resetSingletons() =
        listOf(TrafficManager::class.java to "instance", TrafficDatabaseManager::class.java to "INSTANCE").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }

    @Before
    fun setUp() {
        resetSingletons()
        // getSerializableExtra(String) is deprecated from API 33, hence the suppression. Only
        // broadcasts that carry a state or an upload speed add to the lists.
        receive(V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT) {
            @Suppress("DEPRECATION")
            (it.getSerializableExtra(V2rayConstants.CONNECTION_STATE_EXTRA) as? CONNECTION_STATES)?.let(states::add)
            it.getStringExtra(V2rayConstants.UPLOAD_SPEED_EXTRA)?.let(speeds::add)
        }
        receive(AppConfig.MSG_SHOW_NOTIFICATION) { notifications += it.getStringExtra("title") }
        // This user is only used for the server list. It is not stored, so tests that need a
        // stored user call storeUser themselves.
        val token = BackendStub.createUser().token
        // A non-2xx answer has a null body, and the !! then fails setUp.
        servers = runBlocking { api.getServers("Bearer $token").body()!! }
    }

    @After
    fun tearDown() {
        // Stops whichever engine a test left running. vpnHelper is null when OpenVPN was never
        // started.
        V2rayController.stopV2ray(app)
        openVpn.vpnHelper?.stopVPN()
        webSocket.disconnect(forceDisconnect = true)
        resetSingletons()
    }

    /**
     * Registers on the application context as not exported, so only broadcasts from this app's own
     * process reach the lists.
     */
    private fun receive(action: String, onIntent: (Intent) -> Unit) = ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onIntent(intent)
    }, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)

    /**
     * Same polling as in the view model test, but with a 15 s limit and 100 ms steps. The looper
     * is idled after each sleep, so broadcasts sent from worker threads are delivered before the
     * next check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Throws NoSuchElementException for a name that is not in the fetched list.
     */
    private fun server(name: String) = servers.first { it.name == name }

    private fun storeUser(user: BackendStub.User) = runBlocking {
        // isGuest is stored along with the user, so the app can tell a guest from a subscribed
        // user when it reads the database.
        userRepository.insertUser(UserEntity(user.id, user.username, user.token, user.refreshToken, isGuest = user.isGuest))
    }

    /**
     * The listener records every status string and, when a TrafficManager is given, forwards the
     * helper's cumulative byte counters to it about once a second.
     */
    private fun startOpenVpn(traffic: TrafficManager?) {
        openVpn.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        openVpn.setOnVPNStatusChangeListener(object : OnVPNStatusChangeListener {
            override fun onVPNStatusChanged(status: String) {
                openVpnStatus += status
            }

            override fun onConnectionStatsUpdate(duration: String, byteIn: String, byteOut: String) {
                traffic?.updateOpenVpnTraffic(byteIn, byteOut)
            }
        })
        // New York's config is used with an empty username and password and no bypassed packages.
        openVpn.startVPN(server("New York").config, "", "", "New York", emptyList())
        // startVPN connects before it returns, so the controller reports connected at once.
        assertTrue(openVpn.isConnected())
    }

    // A balance of about two seconds of the stand-in's traffic; the database is read only while no engine runs
    private fun freeTraffic(): TrafficDatabaseManager =
        TrafficDatabaseManager.getInstance(app).apply { setFreeTraffic(6000) }.also { TrafficManager(app, userRepository, webSocket) }

    @Test
    fun freeV2rayUsageLowersBalanceUntilNoFreeTrafficStopsIt() {
        val db = freeTraffic()
        V2rayController.startV2ray(app, "Germany", server("Frankfurt 1").config, null)
        // The last state becomes DISCONNECTED only once the depleted balance has stopped V2Ray.
        waitFor { states.lastOrNull() == CONNECTION_STATES.DISCONNECTED }
        assertEquals(listOf(CONNECTION_STATES.CONNECTING, CONNECTION_STATES.CONNECTED), states.take(2))
        // The pattern accepts a dot or a comma as the decimal separator, so a speed such as "1.5
        // KB/s" or "1,5 KB/s" passes in any locale.
        assertTrue(speeds.first(), speeds.first().matches(Regex("[\\d.,]+ (B|KB|MB)/s")))
        // The balance must stop at exactly zero and not go negative.
        assertEquals(0L, db.getFreeTraffic())
    }

    @Test
    fun freeOpenVpnUsageLowersBalanceUntilNoFreeTrafficStopsIt() {
        val db = freeTraffic()
        startOpenVpn(TrafficManager.getInstance())
        waitFor { !openVpn.isConnected() }
        assertEquals("DISCONNECTED", openVpnStatus.last())
        assertTrue(notifications.toString(), "Free Traffic Depleted" in notifications)
        assertEquals(0L, db.getFreeTraffic())
    }

    @Test
    fun paidUsageReachesServerUntilItsNoTrafficMessageStopsVpn() {
        // A subscribed non-guest user makes TrafficManager leave free-traffic mode, which the wait
        // on the next lines checks once the profile has loaded.
        val user = BackendStub.createUser(guest = false).also { BackendStub.subscribe(it, planId = 1) }
        storeUser(user)
        val traffic = TrafficManager(app, userRepository, webSocket)
        waitFor { !traffic.isUsingFreeTraffic() }
        V2rayController.startV2ray(app, "Germany", server("Frankfurt 2").config, null)
        // Only update_usage messages on the WebSocket raise usedBytes, so this shows that the
        // app's usage reports reach the backend.
        waitFor { user.usedBytes > 0 }
        // Sets the count one byte below 10 × AppConfig.GIGA_BYTE. The next usage report is
        // expected to reach the plan's limit, so the backend ends the session and answers "VPN
        // disconnected due to no traffic", which the app must turn into this notification and a
        // stop.
        BackendStub.setUsedTraffic(user, 10 * AppConfig.GIGA_BYTE - 1)
        waitFor { states.lastOrNull() == CONNECTION_STATES.DISCONNECTED }
        assertTrue(notifications.toString(), "Your Subscription's Traffic is Finished!" in notifications)
    }

    @Test
    fun noActiveSubscriptionFromServerStopsVpn() {
        // A new guest has no plan, so the backend's subscription check fails for every premium
        // server.
        storeUser(BackendStub.createUser())
        startOpenVpn(null)
        val premium = server("London")
        // London is premium, so the backend answers "No active subscription", and WebSocketManager
        // must respond by notifying and stopping OpenVPN.
        webSocket.sendMessage(JSONObject().put("server_id", premium.id).put("action", "connect_vpn").toString())
        waitFor { !openVpn.isConnected() }
        assertTrue(notifications.toString(), "Active Subscription Required" in notifications)
    }

    @Test
    fun unreachableServerFailsBackToDisconnected() {
        // Amsterdam's address refuses the connection, so startV2ray throws. The idle then delivers
        // the CONNECTING and DISCONNECTED broadcasts that were sent before the throw.
        assertThrows(Exception::class.java) { V2rayController.startV2ray(app, "Netherlands", server("Amsterdam").config, null) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(CONNECTION_STATES.CONNECTING, CONNECTION_STATES.DISCONNECTED), states)
        openVpn.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The OpenVPN helper reports DISCONNECTED and rethrows the connect failure, so the
        // controller stays disconnected.
        assertThrows(Exception::class.java) { openVpn.startVPN(server("Paris").config, "", "", "Paris", emptyList()) }
        assertFalse(openVpn.isConnected())
    }

    @Test
    fun serverSelectionFindsAnsweringServers() = runBlocking {
        val testManager = ServerTestManager()
        val dead = listOf(server("Amsterdam"), server("Paris"))
        val candidates = dead + server("New York") + server("Frankfurt 1")
        // The candidates are tried in list order. The two dead servers come first, so FIRST must
        // return New York, the first server that answers.
        assertEquals("New York", testManager.selectServer(candidates, TestMode.FIRST)?.name)
        // BEST may pick either answering server, depending on which one measures better on this
        // run.
        assertTrue(testManager.selectServer(candidates, TestMode.BEST)?.name in listOf("New York", "Frankfurt 1"))
        // With no answering candidate, both modes return null.
        assertNull(testManager.selectServer(dead, TestMode.FIRST))
        assertNull(testManager.selectServer(dead, TestMode.BEST))
    }
}
