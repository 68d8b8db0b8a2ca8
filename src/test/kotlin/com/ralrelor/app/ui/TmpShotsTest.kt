package com.ralrelor.app.ui

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.MainActivity
import com.ralrelor.app.Screens
import com.ralrelor.app.TestBackend
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TmpShotsTest {
    companion object { @JvmStatic @BeforeClass fun b() { TestBackend.start() } }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private fun run(ms: Int, done: (List<String>) -> Boolean = { false }): List<String> {
        var t = 0
        while (t < ms && !done(Screens.texts(compose))) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); t += 100 }
        return Screens.texts(compose)
    }
    private fun shot(n: String) { run(1500); println("SHOT $n " + Screens.texts(compose)); Screens.screenshot(compose.activity, n) }
    private fun menu(item: String) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).onFirst().performClick()
        run(3000) { item in it }; compose.onAllNodesWithText(item).onFirst().performClick(); run(1000)
    }
    private fun back() { compose.onAllNodesWithContentDescription("Back").onFirst().performClick(); run(3000) { "Upload" in it } ; run(800) }
    @Test fun shots() {
        compose.mainClock.autoAdvance = false
        run(30000) { "Upload" in it }
        menu("Settings"); compose.onNodeWithText("Dark").performClick(); shot("s-settings-dark"); compose.onNodeWithText("Light").performClick(); shot("s-settings-light"); back()
        menu("Tickets"); compose.onNodeWithText("Subject").performTextInput("Slow"); compose.onNodeWithText("Message").performTextInput("Frankfurt slow"); compose.onNodeWithText("Send ticket").performClick(); run(3000) { "Status: open" in it }; shot("s-tickets"); back()
        menu("Logs and info"); shot("s-info"); back()
        menu("Profile"); run(5000) { "Buy now" in it }; compose.onNodeWithText("Buy now").performClick(); run(1000); compose.onAllNodesWithText("Sign up").onFirst().performClick(); run(1000); compose.onNodeWithText("Create account").performClick(); shot("s-signup-empty")
        compose.onNodeWithText("OK").performClick(); compose.onNodeWithText("Username").performTextInput("zed"); compose.onNodeWithText("Email").performTextInput("zed@example.com"); compose.onNodeWithText("Password").performTextInput("pw"); compose.onNodeWithText("Create account").performClick()
        run(5000) { "Premium User" in it && "Subscription required" in it }; shot("s-profile-after-signup")
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes().forEach { println("BTN " + it.config) }
    }
}
