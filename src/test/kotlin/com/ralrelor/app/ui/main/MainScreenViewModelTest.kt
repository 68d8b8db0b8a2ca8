/*
 * Runs MainScreenViewModel against BackendStub and checks what the screen would show. setUp resets
 * the backend, creates a fresh guest user and stores that user in the app's Room database, so the
 * view model finds a logged-in account when start() builds it. Each test calls start(), either
 * directly or through servers(), and then drives the view model. Results arrive on background
 * threads and main-looper callbacks, so every wait goes through until(), which keeps idling the
 * looper. The tests cover list grouping, connecting and disconnecting, best-server choice, ads,
 * the two broadcast receivers, the ticket flag and the profile error.
 */
package com.ralrelor.app.ui.main

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.AppConfig
import com.ralrelor.app.MainActivity
import com.ralrelor.app.TestBackend
import com.ralrelor.app.data.models.SelectedServer
import com.ralrelor.app.data.models.ServerListItem
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.ui.screens.main.ConnectionState
import com.ralrelor.app.ui.screens.main.MainScreenViewModel
import com.ralrelor.app.v2ray.utils.V2rayConstants
import com.ralrelor.app.v2ray.utils.V2rayConstants.CONNECTION_STATES
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** The main screen's view model, built by Hilt for a launched MainActivity, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class MainScreenViewModelTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var user: BackendStub.User
    private lateinit var vm: MainScreenViewModel

    @Before
    fun setUp() {
        // Forgets every user that earlier tests created and reloads the data file, so tokens
        // stored by a previous test no longer match any backend user.
        BackendStub.reset()
        user = BackendStub.createUser()
        // The insert finishes on the test thread before start() runs, so the view model's first
        // read already sees this user's token.
        runBlocking {
            DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(app))
                .insertUser(UserEntity(user.id, user.username, user.token, user.refreshToken))
        }
    }

    /**
     * Creates MainActivity (not shown, so no composition runs) and builds the view model the way
     * the main screen gets it (Hilt).
     */
    private fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        vm = ViewModelProvider(activity)[MainScreenViewModel::class.java]
        vm.setActivity(activity)
    }

    /**
     * Polls done() for up to 20 s. Each round idles the main looper so that posted callbacks run,
     * then sleeps 20 ms so that network and engine threads can progress. Once the deadline passes,
     * the assertion fails with the given label.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Six matches the six server rows in the data file (France, Germany twice, Netherlands, United
     * Kingdom, United States). Only server rows are kept, so callers can look servers up by name.
     */
    private fun servers(): List<ServerListItem.ServerItemData> {
        start()
        until("servers") { vm.displayedServerList.value.size == 6 }
        return vm.displayedServerList.value.filterIsInstance<ServerListItem.ServerItemData>()
    }

    /**
     * Waits for whichever outcome comes first: success (lastConnectedServer is set) or fallback
     * (DISCONNECTED). The callers then assert which one happened.
     */
    private fun connect() {
        vm.toggleConnectionState()
        until("connect attempt") {
            vm.connectionState.value == ConnectionState.DISCONNECTED || vm.lastConnectedServer != null
        }
    }

    @Test
    fun displayedListByServerAndByCountry() {
        assertEquals(
            listOf("France", "Germany", "Germany", "Netherlands", "United Kingdom", "United States"),
            servers().map { it.server.location }
        )
        // Country rows replace the server rows asynchronously, so the test waits until the first
        // item's type changes.
        vm.setServerDisplayMode("Country Split")
        until("country rows") { vm.displayedServerList.value.firstOrNull() is ServerListItem.CountryItemData }
        val countries = vm.displayedServerList.value.map { it as ServerListItem.CountryItemData }
        assertEquals(listOf("France", "Germany", "Netherlands", "United Kingdom", "United States"), countries.map { it.countryName })
        // Germany sorts second, so index 1 holds both German servers under the code "de".
        assertEquals("de" to 2, countries[1].countryCode to countries[1].servers.size)
    }

    @Test
    fun connectsToTheSelectedServerTellsTheServerAndDisconnects() {
        val server = servers().first { it.server.name == "Frankfurt 1" }.server
        vm.selectServer(server)
        connect()
        assertEquals(ConnectionState.CONNECTED, vm.connectionState.value)
        // The backend answers connect_vpn for server 1 and counts the session.
        until("connect_vpn answer") { vm.bottomMessage.value == "Connected to Frankfurt 1" }
        assertEquals(1, user.currentLogins)

        vm.toggleConnectionState()
        // currentLogins drops to 0 only when the backend ends the session, either through
        // disconnect_vpn or through the socket closing.
        until("disconnect") { vm.connectionState.value == ConnectionState.DISCONNECTED && user.currentLogins == 0 }
        assertEquals("Disconnected", vm.displayText.value)
    }

    @Test
    fun unreachableServerFallsBackToDisconnected() {
        // Amsterdam is one of the servers that nothing answers for, so the connect attempt must
        // end in DISCONNECTED.
        val server = servers().first { it.server.name == "Amsterdam" }.server
        vm.selectServer(server)
        connect()
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState.value)
        assertNull(vm.lastConnectedServer)
        assertTrue(vm.bottomMessage.value.startsWith("No server is available"))
    }

    @Test
    fun bestOpenVpnServerSkipsPremiumUnreachableAndOtherProtocols() {
        // Loads the list first, because selectBestServer picks from the servers already displayed.
        servers()
        vm.selectBestServer("OpenVPN")
        connect()
        assertEquals(SelectedServer.BestServer, vm.selectedServer.value)
        assertEquals(ConnectionState.CONNECTED, vm.connectionState.value)
        // Per the test name, the choice must skip London (premium), Paris (unreachable) and the
        // V2Ray servers, which leaves New York. selectedServer stays BestServer rather than
        // becoming New York.
        assertEquals("New York", vm.lastConnectedServer?.name)
        vm.toggleConnectionState()
        // Disconnects so that the open tunnel and session do not carry over into the next test.
        until("disconnect") { vm.connectionState.value == ConnectionState.DISCONNECTED }
    }

    @Test
    fun adsWithoutBothUrlsAreDropped() {
        start()
        vm.fetchAdvertisements()
        until("ads") { vm.advertisements.value.isNotEmpty() }
        // The data file's ads that lack either URL must be dropped, which leaves these two titles
        // in this order.
        assertEquals(listOf("Go Premium", "Invite friends"), vm.advertisements.value.map { it.title })
    }

    @Test
    fun v2rayStatusBroadcastDrivesStateSpeedsAndTime() {
        start()
        // The same extras are sent with both states, so the DISCONNECTED check below shows that
        // those extras are ignored in that state.
        fun broadcast(state: CONNECTION_STATES) = app.sendBroadcast(
            Intent(V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT).setPackage(app.packageName)
                .putExtra(V2rayConstants.CONNECTION_STATE_EXTRA, state)
                .putExtra(V2rayConstants.SERVICE_DURATION_EXTRA, "00:00:07")
                .putExtra(V2rayConstants.UPLOAD_SPEED_EXTRA, "1.5 KB/s")
                .putExtra(V2rayConstants.DOWNLOAD_SPEED_EXTRA, "300 B/s")
        )
        broadcast(CONNECTION_STATES.CONNECTED)
        // Robolectric delivers the broadcast on the main looper, so the receiver has run only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.CONNECTED, vm.connectionState.value)
        // "1.5 KB/s" is split at the space into a number and a unit.
        assertEquals("1.5" to "KB/s", vm.uploadSpeed.value to vm.uploadSuffix.value)
        assertEquals("300" to "B/s", vm.downloadSpeed.value to vm.downloadSuffix.value)
        assertEquals("00:00:07", vm.displayText.value)

        broadcast(CONNECTION_STATES.DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConnectionState.DISCONNECTED, vm.connectionState.value)
        // Even though this broadcast still carries "1.5 KB/s" and "00:00:07", the disconnected
        // state resets the speeds to "0.0" "B/s" and the text to "Disconnected".
        assertEquals("0.0" to "B/s", vm.uploadSpeed.value to vm.uploadSuffix.value)
        assertEquals("Disconnected", vm.displayText.value)
    }

    @Test
    fun showNotificationOpensTheSubscriptionDialog() {
        start()
        // Sent the way WebSocketManager and TrafficManager send it: no package set.
        app.sendBroadcast(
            Intent(AppConfig.MSG_SHOW_NOTIFICATION)
                .putExtra("title", "Active Subscription Required")
                .putExtra("message", "You should buy a new subscription.")
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.showSubscriptionDialog.value)
        assertEquals("Active Subscription Required", vm.subscriptionDialogTitle.value)
        assertEquals("You should buy a new subscription.", vm.subscriptionDialogMessage.value)
        // Hiding is synchronous, so no idle is needed before the check.
        vm.hideSubscriptionDialog()
        assertFalse(vm.showSubscriptionDialog.value)
    }

    @Test
    fun ticketWithANewResponseRaisesTheFlag() {
        // The ticket is added before start(), so the first ticket load already contains
        // hasNewResponse = true.
        user.tickets += BackendStub.Ticket(1, "Slow", "It is slow", "2025-05-01T09:00:00Z").apply { hasNewResponse = true }
        start()
        until("ticket flag") { vm.hasNewTicketResponses.value }
    }

    @Test
    fun unknownUserGetsTheProfileErrorDialog() {
        // Clears the user that setUp created on the backend while the stored user stays in the
        // database. The profile request then carries an unknown token and gets a 401, which must
        // open the error dialog and leave userProfile null.
        BackendStub.reset()
        start()
        until("profile error dialog") { vm.showProfileErrorDialog.value }
        assertNull(vm.userProfile.value)
    }
}
