/*
 * Renders single screens with a plain Compose rule and view models built by hand from
 * NetworkModule, DatabaseModule and the App's settings repository, all talking to BackendStub.
 * Each test sets content, drives it by text, then checks both what is shown and what the stub or
 * local storage recorded. The checks cover saved theme and language, plans, tickets and responses,
 * the info screen's version and log lines, and a guest becoming a registered account. waitForText
 * polls the semantics tree for up to 10 s, where answers arrive from network threads.
 */
package com.ralrelor.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrelor.app.App
import com.ralrelor.app.TestBackend
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.BroadcastRepository
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.di.DatabaseModule
import com.ralrelor.app.di.NetworkModule
import com.ralrelor.app.ui.screens.info.InfoScreen
import com.ralrelor.app.ui.screens.setting.SettingScreen
import com.ralrelor.app.ui.screens.setting.SettingViewModel
import com.ralrelor.app.ui.screens.signup.SignUpScreen
import com.ralrelor.app.ui.screens.signup.SignUpViewModel
import com.ralrelor.app.ui.screens.subscription.SubscriptionPlansScreen
import com.ralrelor.app.ui.screens.subscription.SubscriptionPlansViewModel
import com.ralrelor.app.ui.screens.ticket.TicketListScreen
import com.ralrelor.app.ui.screens.ticket.TicketViewModel
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.BackendStub
import timber.log.Timber

/** The screens behind settings, subscription, ticket_list, info and signup, with the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class RouteScreensTest {
    /**
     * The stub must run, and the URL properties must be set, before the api field below builds its
     * Retrofit instance.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.start()
        }
    }

    /**
     * Hosts content in a plain activity; MainActivity and its navigation are not involved.
     */
    @get:Rule
    val compose = createComposeRule()

    /**
     * Typed as App so the tests reach its settingsRepository and App.currentLanguage.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val api = NetworkModule.provideApiService(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient()))
    private val userRepository = UserRepository(api, DatabaseModule.provideUserDao(DatabaseModule.provideAppDatabase(app)))
    /**
     * Built on the app's own settingsRepository, so the view model and these checks see the same
     * stored settings.
     */
    private val themeManager = ThemeManager(app.settingsRepository)

    /**
     * Fetching all matches does not fail on zero or several nodes, unlike onNodeWithText, so it
     * serves as a polling check.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A guest stored in the app and known to the backend. */
    private fun storedGuest(): BackendStub.User = BackendStub.createUser("guest_${System.nanoTime()}").also {
        // Stored locally with the stub's id and tokens, so repository calls authenticate as this
        // backend user.
        runBlocking { userRepository.insertUser(UserEntity(it.id, it.username, it.token, it.refreshToken)) }
    }

    @Test
    fun settingsSaveThemeAndLanguageAndTheLanguageReachesTheEntryMessage() {
        val settings = app.settingsRepository
        compose.setContent { SettingScreen(viewModel = SettingViewModel(settings, themeManager, app)) }
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("فارسی").performClick()
        // Lets the click handlers run before the in-memory theme and App.currentLanguage are read.
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, themeManager.themeMode.value)
        assertEquals("fa", App.currentLanguage)
        BackendStub.setEntryMessage("fa", "خبر", "پیام تازه")
        runBlocking {
            // The stored values are awaited separately, within 5 s, first DARK and then fa.
            withTimeout(5_000) {
                settings.themeMode.first { it == "DARK" }
                settings.language.first { it == "fa" }
            }
            // The entry message is requested in the language held by themeManager, so the stub's
            // fa message comes back only if the choice reached it.
            val message = BroadcastRepository(api).getEntryMessage(null, themeManager.currentLanguage.value)
            assertEquals("پیام تازه", message?.message)
        }
    }

    @Test
    fun subscriptionPlansComeFromTheBackend() {
        compose.setContent { SubscriptionPlansScreen(viewModel = SubscriptionPlansViewModel(userRepository, api, themeManager)) }
        // Unlimited is the wait condition; the other plans are expected in the same list once it
        // appears.
        waitForText("Unlimited")
        compose.onNodeWithText("Basic").assertExists()
        // A plan line joins data, duration and price with middle dots.
        compose.onNodeWithText("10GB · 30 days · $2.99").assertExists()
    }

    @Test
    fun ticketIsOpenedAndItsNewResponseShown() {
        val user = storedGuest()
        val viewModel = TicketViewModel(userRepository, api)
        compose.setContent { TicketListScreen(viewModel = viewModel) }
        compose.onNodeWithText("Subject").performTextInput("VPN slow")
        compose.onNodeWithText("Message").performTextInput("Frankfurt is slow")
        compose.onNodeWithText("Send ticket").performClick()
        // Status: open shows the sent ticket came back in the list.
        waitForText("Status: open")
        // single() fails unless this fresh guest has exactly one ticket on the backend.
        val ticket = user.tickets.single()
        assertEquals("Frankfurt is slow", ticket.message)

        BackendStub.respondToTicket(ticket.id, "Try Paris")
        // Reloaded through the view model so the stub's new response is fetched.
        viewModel.loadTickets()
        waitForText("New response")
        compose.onNodeWithText("Response: Try Paris").assertExists()
    }

    @Test
    fun infoShowsVersionAndRecentLogLines() {
        // Logged before composing, so the line is among the recent ones the info screen shows.
        Timber.d("info screen log line")
        compose.setContent { InfoScreen() }
        compose.onNodeWithText("App version: 1.1").assertExists()
        // substring = true because the shown line can carry more text around the message.
        compose.onNodeWithText("info screen log line", substring = true).assertExists()
    }

    @Test
    fun signUpRefusesAnEmptyFieldThenRegistersTheGuest() {
        val user = storedGuest()
        val viewModel = SignUpViewModel(userRepository, api)
        compose.setContent { SignUpScreen(viewModel = viewModel) }
        compose.onNodeWithText("Username").performTextInput("dana")
        compose.onNodeWithText("Email").performTextInput("dana@example.com")
        // Password is still empty, so sign-up must be refused in the app and the guest stays a
        // guest on the backend.
        compose.onNodeWithText("Create account").performClick()
        waitForText("Please fill in username, email and password")
        assertTrue(user.isGuest)

        // Dismisses the error dialog before the form is completed.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Create account").performClick()
        // The answer comes back on the main looper: idle it while waiting.
        compose.waitUntil(10_000) { compose.waitForIdle(); viewModel.signedUp.value }
        // Waits up to 5 s for the stored user to become non-guest, then checks the local row and
        // the backend account.
        val stored = runBlocking { withTimeout(5_000) { userRepository.user.first { it?.isGuest == false } } }!!
        assertEquals("dana", stored.username)
        assertEquals("dana@example.com", stored.email)
        assertFalse(BackendStub.userByToken(stored.accessToken)!!.isGuest)
    }
}
