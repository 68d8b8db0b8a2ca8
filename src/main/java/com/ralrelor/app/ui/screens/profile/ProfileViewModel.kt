/*
 * Holds the profile screen's state for a signed-in user. It loads the server profile, merges it
 * into the stored user record, and works out the remaining subscription days and traffic.
 * Connectivity drives the loading: the init collector fetches the profile and checks for an update
 * the first time the network is online and again after each reconnect, and a separate fetch also
 * starts at construction. Each fetch first waits for a non-null local user. The UI reads the
 * StateFlows, and the public setters overwrite the same derived values. Logout sets its success
 * flag only when a stored user exists and the repository reports success.
 */
package com.ralrelor.app.ui.screens.profile

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.ralrelor.app.data.models.SubscriptionData
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.models.UserProfileResponse
import com.ralrelor.app.data.models.VersionResponse
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.util.NetworkUtils
import com.ralrelor.app.util.installedVersionName
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import timber.log.Timber

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val application: Application,
    themeManager: ThemeManager
) : ViewModel() {
    /**
     * isUpdateAvailable and updateInfo are set together, only when the server version is strictly
     * newer, and nothing here resets them.
     */
    private val _isUpdateAvailable = MutableStateFlow(false)
    val isUpdateAvailable: StateFlow<Boolean> = _isUpdateAvailable
    private val _updateInfo = MutableStateFlow<VersionResponse?>(null)
    val updateInfo: StateFlow<VersionResponse?> = _updateInfo
    private val _userProfile = MutableStateFlow<UserProfileResponse?>(null)
    val userProfile: StateFlow<UserProfileResponse?> = _userProfile

    private val _subscriptionData = MutableStateFlow<SubscriptionData?>(null)
    val subscriptionData: StateFlow<SubscriptionData?> = _subscriptionData

    private val _logoutSuccess = MutableStateFlow(false)
    val logoutSuccess: StateFlow<Boolean> = _logoutSuccess

    /**
     * These defaults show a premium, active account until a fetch overwrites them. Premium here
     * means the profile is not a guest.
     */
    private val _isPremiumUser = MutableStateFlow(true)
    val isPremiumUser: StateFlow<Boolean> = _isPremiumUser

    private val _accountStatus = MutableStateFlow("Active")
    val accountStatus: StateFlow<String> = _accountStatus

    private val _currentLogins = MutableStateFlow(0)
    val currentLogins: StateFlow<Int> = _currentLogins

    private val _maxLogins = MutableStateFlow(1)
    val maxLogins: StateFlow<Int> = _maxLogins

    /**
     * Holds (remaining days, total days). Fallback paths store (0, 1), which keeps the total
     * nonzero.
     */
    private val _remainingTime = MutableStateFlow(Pair(0, 0))
    val remainingTime: StateFlow<Pair<Int, Int>> = _remainingTime

    /**
     * Holds (remaining GB, total GB). For unlimited plans it is (0, 1), with isUnlimitedTraffic
     * set to true.
     */
    private val _remainingTraffic = MutableStateFlow(Pair(0f, 0f))
    val remainingTraffic: StateFlow<Pair<Float, Float>> = _remainingTraffic

    private val _isUnlimitedTraffic = MutableStateFlow(false)
    val isUnlimitedTraffic: StateFlow<Boolean> = _isUnlimitedTraffic

    private val _logoutDialogVisible = MutableStateFlow(false)
    val logoutDialogVisible: StateFlow<Boolean> = _logoutDialogVisible
    
    val themeMode: StateFlow<ThemeMode> = themeManager.themeMode

    /**
     * Reads true until connectivity emits. The init collector subscribes for the whole
     * viewModelScope, so WhileSubscribed(5000) keeps the upstream running for as long as this
     * ViewModel lives.
     */
    val isOnline: StateFlow<Boolean> = NetworkUtils.observeConnectivity(application.applicationContext)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
        
    /**
     * Read and written only inside the collector, so the first-online load runs once per
     * ViewModel.
     */
    private var initialDataLoadAttempted = false

    init {
        viewModelScope.launch {
            // Starts as false when the initial value is true. The first online emission then takes
            // the initial-load branch instead of the reconnect branch.
            var wasOffline = !isOnline.value
            isOnline.collect { online ->
                if (online) {
                    // If the first online value follows an offline one, this branch and the
                    // initial-load branch both run during the same emission.
                    if (wasOffline) {
                        Timber.d("Network reconnected in Profile, refreshing data...")
                        fetchUserProfile()
                        // An update check that failed while offline runs again
                        if (_updateInfo.value == null) checkForUpdate()
                    }
                    if (!initialDataLoadAttempted) {
                        checkForUpdate()
                        fetchUserProfile()
                        initialDataLoadAttempted = true
                    }
                    wasOffline = false
                } else {
                    Timber.d("Network offline in Profile.")
                    wasOffline = true
                }
            }
        }
        // Starts without any connectivity check. If getUserProfile returns null, this fetch
        // changes no state.
        fetchUserProfile() // Attempt immediate fetch
    }

    fun setAccountStatus(status: String) {
        _accountStatus.value = status
    }

    fun setLogoutDialogVisible(visible: Boolean) {
        _logoutDialogVisible.value = visible
    }

    fun setRemainingTraffic(remainingTraffic: Float, totalTraffic: Float) {
        _remainingTraffic.value = Pair(remainingTraffic, totalTraffic)
    }

    fun setIsUnlimitedTraffic(isUnlimited: Boolean) {
        _isUnlimitedTraffic.value = isUnlimited
    }

    fun setRemainingTime(remainingDays: Int, totalDays: Int) {
        _remainingTime.value = Pair(remainingDays, totalDays)
    }

    fun setPremiumUserStatus(isPremium: Boolean) {
        _isPremiumUser.value = isPremium
    }

    fun setLoginCounts(currentLogins: Int, maxLogins: Int) {
        _currentLogins.value = currentLogins
        _maxLogins.value = maxLogins
    }

    fun logout() {
        viewModelScope.launch {
            // firstOrNull reads only the current stored user. With no user, or a false response,
            // logoutSuccess stays false and no error is exposed.
            val user = userRepository.getUser().firstOrNull()
            if (user != null) {
                val response = userRepository.logoutUser()
                if (response) {
                    _logoutSuccess.value = true
                }
            }
        }
    }

    private fun fetchUserProfile() {
        viewModelScope.launch {
            // first suspends until the repository emits a non-null user, so the let body runs once
            // it resumes. If the flow completes without a match, first throws
            // NoSuchElementException.
            userRepository.getUser().first { it != null }?.let { localUser ->
                Timber.d("Local user: ${localUser.userId}")
                // A null profile ends the coroutine early, so the values from any earlier fetch
                // stay in place.
                val userProfile =userRepository.getUserProfile() ?: run {
                    Timber.d("Failed to fetch user profile from server.")
                    return@launch
                }
                Timber.d("Server profile: $userProfile")
                _userProfile.value = userProfile
                _subscriptionData.value = userProfile.subscription
                setLoginCounts(userProfile.currentLogins, userProfile.maxLogins)
                val subscriptionDataJson = Gson().toJson(userProfile.subscription)
                // The merged record keeps userId, the tokens and googleId from the stored user. It
                // takes name, contact, login type, guest flag and subscription JSON from the
                // server.
                val newUser = UserEntity(
                    userId = localUser.userId,
                    username = userProfile.username,
                    accessToken = localUser.accessToken,
                    refreshToken = localUser.refreshToken,
                    email = userProfile.email,
                    number = userProfile.phoneNumber,
                    googleId = localUser.googleId,
                    loginType = userProfile.loginType,
                    isGuest = userProfile.isGuest,
                    subscriptionDataJson = subscriptionDataJson
                )
                userRepository.insertUser(newUser)
                setPremiumUserStatus(!userProfile.isGuest)
                // accountStatus holds one of exactly two strings, "Active" or "Deactivate".
                setAccountStatus(if (userProfile.isActive) "Active" else "Deactivate")
                if (!userProfile.isGuest && userProfile.subscription != null) {
                    try {
                        val dateFormats = listOf(
                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", // Microseconds
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",   // Milliseconds
                            "yyyy-MM-dd'T'HH:mm:ss'Z'"        // Seconds
                        )
                        var startDate: java.util.Date? = null
                        var endDate: java.util.Date? = null
                        // Tries each pattern in order, and a pattern that throws moves on to the
                        // next. For example, "…:05.123456Z" is trimmed to "…:05.123Z", which the
                        // second pattern accepts.
                        for (format in dateFormats) {
                            try {
                                val dateFormat = SimpleDateFormat(format, Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                // SimpleDateFormat reads six fraction digits as milliseconds, so
                                // the fraction is cut to its first three digits.
                                startDate = dateFormat.parse(userProfile.subscription.startDate.replace(Regex("(\\.\\d{3})\\d+"), "$1"))
                                endDate = dateFormat.parse(userProfile.subscription.endDate.replace(Regex("(\\.\\d{3})\\d+"), "$1"))
                                if (startDate != null && endDate != null) break // Exit loop if both dates are parsed successfully
                            } catch (e: Exception) {
                                Timber.d("Date format $format failed, trying next")
                                continue
                            }
                        }
                        // Reaching this throw sends control to the outer catch, which stores the
                        // (0, 1) fallbacks.
                        if (startDate == null || endDate == null) {
                            throw Exception("Could not parse dates with any of the supported formats")
                        }

                        val currentDate = java.util.Date()
                        // Day counts divide milliseconds by 86,400,000 and truncate. A 30.5-day
                        // span gives 30, and being 12 days in leaves 18 remaining. coerceIn clamps
                        // used days, to 0 before the start and to totalDays after the end. If the
                        // end precedes the start, coerceIn throws IllegalArgumentException, which
                        // the catch turns into fallbacks.
                        val totalDays = ((endDate.time - startDate.time) / (1000 * 60 * 60 * 24)).toInt()
                        val usedDays = ((currentDate.time - startDate.time) / (1000 * 60 * 60 * 24)).toInt().coerceIn(0, totalDays)
                        // Traffic text matching "Unlimited" in any case marks the plan unlimited.
                        // Otherwise "GB" is stripped and the rest parsed, so "50GB" with 12.5 used
                        // gives (37.5, 50). Text that won't parse gives a total of 0.
                        val trafficStr = userProfile.subscription.plan?.traffic ?: ""
                        val isUnlimited = trafficStr.equals("Unlimited", ignoreCase = true)
                        if (isUnlimited) {
                            setIsUnlimitedTraffic(true)
                            setRemainingTraffic(0f, 1f)
                        } else {
                            setIsUnlimitedTraffic(false)
                            val totalTrafficGB = trafficStr.replace("GB", "").toFloatOrNull() ?: 0f
                            val usedTrafficGB = userProfile.subscription.usedTraffic?.toFloat() ?: 0f
                            setRemainingTraffic(totalTrafficGB - usedTrafficGB, totalTrafficGB)
                        }

                        setRemainingTime(totalDays - usedDays, totalDays)
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to calculate remaining time and traffic")
                        setRemainingTime(0, 1)
                        setRemainingTraffic(0f, 1f)
                    }
                } else {
                    // Guests and profiles without a subscription get the fallbacks.
                    // isUnlimitedTraffic keeps whatever it held before.
                    setRemainingTime(0, 1)
                    setRemainingTraffic(0f, 1f)
                }
            }
        }
    }

    private fun checkForUpdate() {
        viewModelScope.launch {
            // A null result leaves updateInfo null, which lets the reconnect branch try the check
            // again.
            val latestVersion = userRepository.getLatestVersion()
            latestVersion?.let {
                // Installed app version. Versions compare part by part as numbers ("1.10" is newer
                // than "1.9", "1.0.5" older than "1.1"); a part's non-digit suffix is ignored.
                val currentVersionCode = versionParts(installedVersionName(application))
                val latestVersionCode = versionParts(it.version)
                // Missing parts count as 0, so "1.0" equals "1.0.0" and gives order 0, meaning no
                // update. For installed [1, 9] against latest [1, 10], index 1 compares 10 with 9
                // and the result is positive.
                val order = (0 until maxOf(currentVersionCode.size, latestVersionCode.size)).map { i ->
                    latestVersionCode.getOrElse(i) { 0 }.compareTo(currentVersionCode.getOrElse(i) { 0 })
                }.firstOrNull { diff -> diff != 0 } ?: 0
                if (order > 0) {
                    _isUpdateAvailable.value = true
                    _updateInfo.value = it
                }
            }
        }
    }

    /**
     * Each part keeps only its leading digits, so "3-beta" becomes 3. An empty part, or one that
     * starts with a non-digit, becomes 0.
     */
    private fun versionParts(version: String): List<Int> =
        version.split(".").map { part -> part.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0 }

    fun openUpdateUrl() {
        val context = application.applicationContext
        // Does nothing when there is no update info or no download URL. FLAG_ACTIVITY_NEW_TASK is
        // required because the activity is started from the application context rather than from
        // an activity.
        updateInfo.value?.downloadUrl?.let { url ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
