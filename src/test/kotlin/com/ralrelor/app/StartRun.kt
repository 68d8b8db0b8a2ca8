/*
 * Walks MainActivity under Robolectric with a manually driven Compose clock, from the splash
 * screen through servers, connection, menu, profile, settings, tickets, info and sign-up. show
 * captures each screen: it numbers a screenshot through Screens and prints the visible texts.
 * runUntil is the single pump behind every wait. It advances the Compose clock and idles the main
 * looper in 100 ms steps while real time passes for background work, until a predicate on the
 * texts holds or a wall-clock deadline ends. Every action goes through step, so a missing node is
 * printed rather than thrown and the walk continues.
 */
package com.ralrelor.app

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/**
 * The program's start (README: ./start.sh, with the backend stand-in on 127.0.0.1:8089 and the ralrelor.* settings):
 * MainActivity with App, walked as a user would from the splash screen through every screen the UI reaches;
 * prints each screen and saves its screenshot. A step that fails is printed and the walk goes on. Not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartRun {
    /**
     * Launches MainActivity itself, so compose.activity is available for screenshots, string
     * resources and the back dispatcher.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Shared by every show call, it prefixes screenshot names so the files sort in visit order.
     */
    private var shot = 0

    private fun show(name: String, texts: List<String>) {
        // The counter is incremented before formatting and zero-padded to two digits, so the third
        // call with name servers saves 03-servers.
        val file = Screens.screenshot(compose.activity, "%02d-%s".format(++shot, name))
        println("=== screen: $name (${file.path})")
        texts.forEach { println("  $it") }
    }

    /** Runs the app (virtual and real time) until [done] holds for the screen's texts. */
    private fun runUntil(seconds: Int, done: (List<String>) -> Boolean = { false }): List<String> {
        // The deadline is wall-clock time, not virtual time: with seconds = 5 the loop stops about
        // 5 real seconds later, however much virtual time that covered.
        val end = System.currentTimeMillis() + seconds * 1000L
        var texts = Screens.texts(compose)
        // The predicate is checked before any pumping, so an already matching screen returns at
        // once; the default predicate never holds, which makes runUntil(n) a plain n-second
        // settle.
        while (!done(texts) && System.currentTimeMillis() < end) {
            // Both clocks must move: the Compose clock drives composition delays and animations,
            // the shadow looper runs posted main-thread work, and the short real sleep lets
            // network and coroutine threads deliver results.
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            texts = Screens.texts(compose)
        }
        return texts
    }

    /** Waits for [text], then lets animations end. */
    private fun wait(text: String, seconds: Int = 15) = runUntil(seconds) { text in it }.let { runUntil(2) }

    /**
     * Catches Throwable, which includes assertion errors from the Compose test API, so one failed
     * action is reported and the walk goes on.
     */
    private fun step(name: String, action: () -> Unit) =
        try { action() } catch (e: Throwable) { println("!!! step failed: $name: $e") }

    /**
     * Clicks the first match, so a repeated label resolves to the earliest node; description =
     * true matches content descriptions, for icon buttons without text.
     */
    private fun tap(text: String, description: Boolean = false) = step("tap $text") {
        (if (description) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text))
            .onFirst().performClick()
    }

    /** The menu (the screen's first button), then its [item]. */
    private fun menu(item: String?): List<String> {
        // The menu counts as open once Profile is among the texts; with item null it stays open so
        // the caller can capture it.
        step("menu") { Screens.menuButton(compose).performClick() }
        return runUntil(5) { "Profile" in it }.also { if (item != null) tap(item) }
    }

    /**
     * description = true taps the Back icon, false goes through the activity's back dispatcher;
     * either way the main screen's Upload text is awaited.
     */
    private fun back(description: Boolean = true) {
        if (description) tap("Back", true) else compose.activity.onBackPressedDispatcher.onBackPressed()
        wait("Upload")
    }

    @Test
    fun start() {
        // From here virtual time moves only through runUntil and the explicit advance below.
        compose.mainClock.autoAdvance = false
        // Read from resources, so the check follows whatever slogan the splash shows.
        val slogan = compose.activity.getString(R.string.splash_slogan)
        runUntil(5) { slogan in it }
        compose.mainClock.advanceTimeBy(1500)
        show("splash", Screens.texts(compose))
        // The main screen counts as reached only once the slogan is gone and Upload is shown; 90
        // real seconds leave room for the splash's backend calls.
        runUntil(90) { slogan !in it && "Upload" in it }
        show("main-guest", runUntil(3))

        tap("Open Server Icon", true)
        show("servers", wait("Frankfurt 1"))
        // onNode requires exactly one toggleable node, the server/country switch; zero or several
        // would throw, and step reports it.
        step("country mode") { compose.onNode(isToggleable()).performClick() }
        show("countries", runUntil(3))
        step("server mode") { compose.onNode(isToggleable()).performClick() }
        runUntil(3) { "Frankfurt 1" in it }
        tap("Frankfurt 1")
        show("server-picked", runUntil(3))

        // A null prepare result makes Robolectric's VpnService.prepare report the permission as
        // already granted, so Connect opens no consent dialog.
        ShadowVpnService.setPrepareResult(null)
        tap("Connect")
        show("connected", runUntil(60) { "Connected" in it })
        show("connected-later", runUntil(5))
        // Texts are matched as whole list elements, so Connected does not satisfy the wait for
        // Connect.
        tap("Connected")
        show("disconnected", runUntil(30) { "Connect" in it }.let { runUntil(3) })

        show("menu", menu(null))
        tap("Profile")
        show("profile-guest", wait("Buy now"))
        // Leaves the profile through the system back path rather than an icon.
        back(description = false)

        menu("Settings")
        show("settings", wait("Theme"))
        tap("Dark")
        show("settings-dark", runUntil(2))
        back()
        show("main-dark", runUntil(2))
        menu("Settings")
        wait("Theme")
        // Light is restored so the rest of the walk is captured in the light theme.
        tap("Light")
        back()

        menu("Tickets")
        show("tickets", wait("Send ticket"))
        back()
        menu("Logs and info")
        show("info", wait("App version: 1.1"))
        back()

        menu("Profile")
        wait("Buy now")
        tap("Buy now")
        show("sign-up-required", wait("Sign-up required", 5))
        tap("Sign up")
        show("signup", wait("Create account"))
        // The last five digits of the current millis vary the username between runs; 123456789 %
        // 100000 gives walker23456.
        val user = "walker${System.currentTimeMillis() % 100000}"
        step("fill sign-up") {
            compose.onNodeWithText("Username").performTextInput(user)
            compose.onNodeWithText("Email").performTextInput("$user@example.com")
            compose.onNodeWithText("Password").performTextInput("secret123")
        }
        tap("Create account")
        // Allows 20 s for the registration round trip before the profile shows that a subscription
        // is required.
        show("profile-registered", wait("Subscription required", 20))
        tap("Buy now")
        show("subscription", wait("Basic"))
    }
}
