/*
 * Launches MainActivity under Robolectric against BackendStub, reset before each test, and checks
 * the splash outcomes, the profile values and the menu actions. Two pumps drive it. runUntil
 * advances the manual Compose clock and idles the main looper while the composed texts are
 * watched. idleUntil only idles the looper, for tests that hold a view model without showing the
 * activity. store writes a backend user into the local database so a launch starts as that user.
 * network calls the registered connectivity callbacks to simulate losing and regaining the
 * network.
 */
package com.ralrelor.app.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.MainActivity
import com.ralrelor.app.Screens
import com.ralrelor.app.TestBackend
import com.ralrelor.app.data.models.SplashUiState
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.ui.screens.profile.ProfileViewModel
import com.ralrelor.app.ui.screens.splash.SplashScreenViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.backend.BackendStub

/** The start from a launched MainActivity against the backend stand-in, and the profile it leads to. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Starts the stub and sets the URL properties once, before the app builds its network clients.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    /**
     * An empty rule: ActivityScenario launches the activity, and the rule only reads semantics and
     * controls the clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val userDao = DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(app))

    @Before
    fun resetBackend() = BackendStub.reset()

    private fun store(user: BackendStub.User) = runBlocking {
        // isGuest is copied from the backend user so the local row agrees with what the backend
        // reports.
        userDao.insertUser(UserEntity(user.id, user.username, user.token, user.refreshToken, isGuest = user.isGuest))
    }

    /** Launches the app and runs it (virtual and real time: the splash waits ~2 s, the backend answers on its threads) until [done]. */
    private fun launchUntil(what: String, done: (List<String>) -> Boolean): List<String> {
        // Set before the launch so the splash's delays advance only as runUntil steps the clock.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        return runUntil(what, done)
    }

    private fun runUntil(what: String, done: (List<String>) -> Boolean): List<String> {
        // A 30 s real-time limit; the assertion message lists the texts seen, so a timeout shows
        // which screen was reached.
        val end = System.currentTimeMillis() + 30_000
        var texts = Screens.texts(compose)
        while (!done(texts)) {
            assertTrue("no $what in $texts", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            texts = Screens.texts(compose)
        }
        return texts
    }

    /**
     * Matched as a whole list element, like every text check here.
     */
    private fun onMainScreen(texts: List<String>) = "Upload" in texts

    /** Tells every connectivity callback that the network is lost or back. */
    private fun network(available: Boolean) {
        // The same fabricated network is passed for loss and for return.
        val network: Network = ShadowNetwork.newInstance(1)
        // The callbacks run directly on the test thread, outside the looper.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            if (available) it.onAvailable(network) else it.onLost(network)
        }
    }

    /** A view model as Hilt builds it for MainActivity, without showing the activity. */
    private inline fun <reified T : ViewModel> viewModel(): T =
        ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).create().get())[T::class.java]

    /** Runs the main looper (100 ms of its clock a step) and the backend until [done]. */
    private fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("no $what", System.currentTimeMillis() < end)
            // The Compose clock is not advanced, because no composition is shown in these tests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * The predicate counts its own calls, so idleSteps(n) runs exactly n steps of 100 ms of looper
     * time; idleSteps(50) covers 5 s.
     */
    private fun idleSteps(steps: Int) {
        var step = 0
        idleUntil("end") { ++step > steps }
    }

    /** Opens the menu (the screen's first button) and taps [item]. */
    private fun menu(item: String) {
        // The item must appear among the texts before it is clicked, since the menu opens
        // asynchronously.
        Screens.menuButton(compose).performClick()
        runUntil("menu") { item in it }
        compose.onNodeWithText(item).performClick()
    }

    /** From the main screen through the menu to the profile. */
    private fun openProfile(done: (List<String>) -> Boolean): List<String> {
        launchUntil("main screen", ::onMainScreen)
        menu("Profile")
        return runUntil("profile values", done)
    }

    @Test
    fun splashRegistersAGuestAndOpensTheMainScreen() {
        // With no stored user the splash must create a guest_ user, keep it locally as a guest,
        // and leave a token the backend recognises.
        launchUntil("main screen", ::onMainScreen)
        val user = runBlocking { userDao.getUser().first() }!!
        assertTrue(user.username!!.startsWith("guest_"))
        assertTrue(user.isGuest)
        assertNotNull(BackendStub.userByToken(user.accessToken))
    }

    @Test
    fun storedUserGoesStraightToTheMainScreen() {
        // The check below relies on the stub handing out consecutive ids: stored id 7 and a next
        // id of 8 mean no user was created during the launch.
        val stored = BackendStub.createUser("alice", guest = false)
        store(stored)
        launchUntil("main screen", ::onMainScreen)
        // No guest was registered in between.
        assertEquals(stored.id + 1, BackendStub.createUser().id)
        assertEquals("alice", runBlocking { userDao.getUser().first() }!!.username)
    }

    @Test
    fun loadFinishedOfflineOpensTheMainScreenOnceBackOnline() {
        // A stored user lets the splash skip guest registration, so only its checks are in flight
        // when the network drops.
        store(BackendStub.createUser())
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        var step = 0
        // Ten pump steps, 1 s of virtual time, let the splash checks start before the network is
        // dropped.
        runUntil("checks under way") { ++step > 10 }
        network(available = false)
        step = 0
        // Sixty steps, 6 s of virtual time offline, must not reach the main screen even if loading
        // finishes meanwhile; only the network's return lets it through.
        assertFalse(onMainScreen(runUntil("load while offline") { ++step > 60 }))
        network(available = true)
        runUntil("main screen", ::onMainScreen)
    }

    @Test
    fun connectivityFlapWhileLoadingRunsTheChecksOnce() {
        // Built without a visible activity, so only the looper is pumped.
        val splash = viewModel<SplashScreenViewModel>()
        idleSteps(10)
        // The network drops and returns within one 100 ms step, while the checks are running.
        network(available = false)
        idleSteps(1)
        network(available = true)
        idleUntil("guest") { splash.uiState.value is SplashUiState.GuestSuccess }
        idleSteps(50)
        // Counts requests ending in /version/check/ and must find exactly one; the full request
        // list serves as the failure text.
        assertEquals(BackendStub.requests.toString(), 1, BackendStub.requests.count { it.endsWith("/version/check/") })
    }

    @Test
    fun logoutOnTheSplashRegistersNoGuest() {
        // A deactivated backend account makes the splash end in InactiveUser.
        val user = BackendStub.createUser().apply { isActive = false }
        store(user)
        val splash = viewModel<SplashScreenViewModel>()
        idleUntil("inactive user") { splash.uiState.value is SplashUiState.InactiveUser }
        // logoutUser must succeed; the 50 steps after it give a guest registration time to start,
        // and the id check below would reveal one.
        assertTrue(runBlocking { splash.logoutUser() })
        idleSteps(50)
        assertNull(runBlocking { userDao.getUser().first() })
        assertEquals(user.id + 1, BackendStub.createUser().id)
    }

    @Test
    fun oldAppVersionShowsTheUpdateDialog() {
        // A minimum version above the app's own 1.1 makes the version check demand an update.
        BackendStub.minVersion = "9.0"
        val texts = launchUntil("update dialog") { "A new version is available. Please update to continue." in it }
        assertTrue("Download" in texts)
        // The dialog holds the start, so the main screen must not appear.
        assertTrue(!onMainScreen(texts))
    }

    @Test
    fun inactiveUserGetsTheLogoutDialog() {
        val user = BackendStub.createUser().apply { isActive = false }
        store(user)
        val texts = launchUntil("inactive-user dialog") { "Account Deactivated" in it }
        assertTrue("Log out" in texts)
    }

    @Test
    fun guestProfile() {
        // A fresh launch registers a guest, so the profile shows the free tier.
        val texts = openProfile { "Free User" in it }
        assertTrue("Buy now" in texts)
        assertTrue("Single device" in texts)
    }

    @Test
    fun paidProfileShowsRemainingDaysAndTraffic() {
        val user = BackendStub.createUser("bob", guest = false)
        BackendStub.subscribe(user, planId = 1, startDaysAgo = 10)
        // 2.5 GiB in bytes: 2.5 × 1024³ = 2,684,354,560.
        BackendStub.setUsedTraffic(user, (2.5 * 1024 * 1024 * 1024).toLong())
        store(user)
        // Waiting for 7.50 as well as Premium User ensures the traffic figure has loaded: 10 GB
        // minus 2.5 GB used leaves 7.50.
        val texts = openProfile { "Premium User" in it && "7.50" in it }
        // 30-day plan started 10 days ago; 10 GB with 2.5 GB used.
        assertTrue("20" in texts)
        assertTrue("Unlimited" !in texts)
    }

    @Test
    fun unlimitedPlanShowsAsUnlimited() {
        val user = BackendStub.createUser("carol", guest = false)
        // Without startDaysAgo the test expects a full 30 days remaining.
        BackendStub.subscribe(user, planId = 3)
        store(user)
        val texts = openProfile { "Unlimited" in it }
        assertTrue("Premium User" in texts)
        assertTrue("30" in texts)
    }

    @Test
    fun updateIsOfferedOnlyForANewerVersionThanTheInstalledOne() {
        // The backend's latest is 1.2: older than 1.10, part by part.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.10"
        store(BackendStub.createUser())
        val profile = viewModel<ProfileViewModel>()
        // Waits for the profile, then 20 more steps for the latest-version lookup before checking.
        idleUntil("profile") { profile.userProfile.value != null }
        idleSteps(20)
        // Compared part by part, 1.2 against 1.10 compares 2 with 10, so the installed version is
        // newer and no update is offered.
        assertFalse(profile.isUpdateAvailable.value)
    }

    @Test
    fun menuSaysComingSoonForBlockedAppsAndSharesTheApp() {
        launchUntil("main screen", ::onMainScreen)
        menu("Blocked apps")
        // Blocked apps shows only a message, not a screen.
        runUntil("coming-soon message") { "\uD83D\uDE80 Coming Soon!" in it }
        menu("Share VPN")
        // Share VPN starts a chooser, which Robolectric records as the application's next started
        // activity.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Try Ralrelor VPN: fast, private and secure.", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
