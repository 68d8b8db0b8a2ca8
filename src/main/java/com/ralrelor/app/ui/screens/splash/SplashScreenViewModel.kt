/*
 * Runs the splash start-up chain and publishes its result as a UI state. Once connectivity reports
 * online, it waits briefly, checks the installed app version with the server, fetches an entry
 * message for the stored user and language, and then settles on the logged-in user or registers a
 * guest. Each step launches the next as a new coroutine in viewModelScope, so the order is always
 * version check, entry message, login check, guest registration. Failures in the first two steps
 * move on to the next step instead of stopping. checksStartedFrom stops one state from starting
 * two chains.
 */
package com.ralrelor.app.ui.screens.splash

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.app.data.models.EntryMessageResponse
import com.ralrelor.app.data.models.SplashUiState
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.BroadcastRepository
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.util.NetworkUtils
import com.ralrelor.app.util.installedVersionName
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import timber.log.Timber

@HiltViewModel
class SplashScreenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userRepository: UserRepository,
    private val broadcastRepository: BroadcastRepository,
    val themeManager: ThemeManager
) : ViewModel() {

    /**
     * Starts at Loading, which is the state the first chain starts from.
     */
    private val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Loading)
    val uiState: StateFlow<SplashUiState> = _uiState.asStateFlow()
    
    /**
     * Stays null until the entry message is fetched, and is set even when the message leads to
     * InactiveUser.
     */
    private val _entryMessage = MutableStateFlow<EntryMessageResponse?>(null)
    val entryMessage: StateFlow<EntryMessageResponse?> = _entryMessage.asStateFlow()

    /**
     * The initial true lets the init collector react at once. That collector stays subscribed for
     * the ViewModel's lifetime, so the five-second timeout only matters for other subscribers.
     */
    val isOnline: StateFlow<Boolean> = NetworkUtils.observeConnectivity(context)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * The state that the running check chain started from. The chain ends in another state, so
     * checks start again only from a new Loading or Error, not while a chain is still running.
     */
    private var checksStartedFrom: SplashUiState? = null

    init {
        // Monitor network connectivity
        viewModelScope.launch {
            // collectLatest cancels the pending delay when connectivity changes again. For
            // example, going offline 200 ms after coming online starts nothing, so checks begin
            // only after 500 ms of steady connectivity.
            isOnline.collectLatest { online ->
                if (online) {
                    // Network is available, start the checks
                    delay(500)
                    val state = _uiState.value
                    // The identity check blocks a second start while the same Loading value is
                    // still current. A chain that ends in Error stores a new instance, so the next
                    // online emission retries from it. A connection that stays online does not
                    // retry.
                    if ((state == SplashUiState.Loading || state is SplashUiState.Error) && state !== checksStartedFrom) {
                        checksStartedFrom = state
                        startInitialChecks()
                    }
                } else {
                    // Network is unavailable, wait for it to become available
                    Timber.d("Network offline, waiting...")
                }
            }
        }
    }

    private fun startInitialChecks() {
        viewModelScope.launch {
            // Together with the 500 ms wait above, the version check starts at least 2000 ms after
            // connectivity reports online.
            delay(1500) // Minimum splash duration

            // Check app version
            checkAppVersion()
        }
    }

    private fun checkAppVersion() {
        viewModelScope.launch {
            try {
                val currentVersionName = installedVersionName(context)
                Timber.d("App version: $currentVersionName")
                
                val response = userRepository.checkAppVersion(currentVersionName)
                // A null response is handled like a failed call: the chain goes on without
                // blocking the user.
                if (response != null) {
                    if (response.valid) {
                        // Version supported, proceed to next check
                        fetchEntryMessage()
                    } else {
                        // Update required
                        _uiState.value = SplashUiState.UpdateRequired(
                            message = response.message ?: "Please update your app to continue using it",
                            latestVersion = response.latestVersion ?: "",
                            downloadUrl = response.downloadUrl ?: ""
                        )
                    }
                } else {
                    // API call failed, proceed anyway
                    fetchEntryMessage()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error checking app version")
                // Error checking version, proceed anyway
                fetchEntryMessage()
            }
        }
    }

    private fun fetchEntryMessage() {
        viewModelScope.launch {
            try {
                val lang = themeManager.currentLanguage.value
                // The stored user as it is now, to get userId if available
                userRepository.user.take(1).collectLatest { user ->
                    val userId = user?.userId.toString()

                    val message = broadcastRepository.getEntryMessage(userId, lang)
                    _entryMessage.value = message

                    // Only a title from the fixed list below ends the chain in InactiveUser. Any
                    // other message, or none, goes on to the login check.
                    if (message != null && isInactiveUserMessage(message)) {
                        _uiState.value = SplashUiState.InactiveUser(message)
                    } else {
                        // A null user here reads the user flow once more in checkUserLogin.
                        checkUserLogin(user)
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Error fetching entry message")
                // If the message fetch throws, entryMessage keeps its earlier value and the login
                // check reads the user flow itself.
                checkUserLogin(null)
            }
        }
    }

    private fun isInactiveUserMessage(message: EntryMessageResponse): Boolean {
        val inactiveMessages = listOf(
            "حساب کاربری غیر فعال",
            "Account Deactivated",
            "هەژمار ناچالاکە",
            "کاربر نامعتبر",
            "Invalid User",
            "بەکارهێنەری نادروست"
        )
        
        // The title must match exactly and is case-sensitive. The message body is not examined.
        return inactiveMessages.contains(message.title)
    }
    
    /**
     * This is a suspend function, so callers must invoke it from a coroutine. It returns the
     * repository's result unchanged.
     */
    suspend fun logoutUser(): Boolean {
        return userRepository.logoutUser()
    }

    private fun checkUserLogin(user: UserEntity? = null) {
        viewModelScope.launch {
            // If user passed directly, use it. Otherwise collect from repository flow.
            if (user != null) {
                _uiState.value = SplashUiState.Success(user)
            } else {
                userRepository.user.take(1).collectLatest { currentUser ->
                    if (currentUser != null) {
                        _uiState.value = SplashUiState.Success(currentUser)
                    } else {
                        // Runs once: the flow is read once, so a later logout registers no guest.
                        registerGuest()
                    }
                }
            }
        }
    }

    private fun registerGuest() {
        viewModelScope.launch {
            try {
                // The name is "guest_" followed by the current epoch milliseconds, so two calls in
                // the same millisecond produce the same name.
                val randomUsername = "guest_${System.currentTimeMillis()}"
                val guestResponse = userRepository.guestLogin(randomUsername)
                
                if (guestResponse != null) {
                    // Create UserEntity from GuestLoginResponse
                    val userEntity = UserEntity(
                        userId = guestResponse.userId,
                        username = guestResponse.username,
                        accessToken = guestResponse.accessToken,
                        refreshToken = guestResponse.refreshToken,
                        email = null,
                        number = null,
                        googleId = null,
                        loginType = guestResponse.loginType,
                        isGuest = true,
                        subscriptionDataJson = null
                    )
                    
                    // The user is stored before GuestSuccess is emitted, so it already exists when
                    // the screen reacts to that state.
                    userRepository.insertUser(userEntity)
                    _uiState.value = SplashUiState.GuestSuccess(guestResponse.username)
                } else {
                    // Each new Error instance lets the next online emission start the chain again,
                    // as the check in init allows.
                    _uiState.value = SplashUiState.Error("Failed to register as guest")
                }
            } catch (e: Exception) {
                _uiState.value = SplashUiState.Error(e.localizedMessage ?: "Unknown error")
            }
        }
    }
}
