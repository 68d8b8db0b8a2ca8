package com.ralrelor.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README: ./start.sh, with the backend stand-in on 127.0.0.1:8089 and the ralrelor.* settings):
 * MainActivity with App, from the splash screen to the main screen; prints each screen and saves its screenshot.
 * Not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun show(name: String, texts: List<String>) {
        val file = Screens.screenshot(compose.activity, name)
        println("=== screen: $name (${file.path})")
        texts.forEach { println("  $it") }
    }

    /** Runs the app (virtual and real time) until [done] holds for the screen's texts. */
    private fun runUntil(seconds: Int, done: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + seconds * 1000L
        var texts = Screens.texts(compose)
        while (!done(texts) && System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            texts = Screens.texts(compose)
        }
        return texts
    }

    @Test
    fun start() {
        compose.mainClock.autoAdvance = false
        val slogan = compose.activity.getString(R.string.splash_slogan)
        show("1-splash", runUntil(5) { slogan in it })
        val main = runUntil(90) { slogan !in it && it.isNotEmpty() }
        show("2-main", runUntil(5) { false })
        assertTrue("still on the splash screen: $main", slogan !in main)
    }
}
