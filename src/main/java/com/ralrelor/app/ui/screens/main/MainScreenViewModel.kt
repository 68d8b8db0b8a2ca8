/*
 * Holds the main screen's state and drives the VPN connection. It exposes StateFlows for the
 * connection phase, timer text, speeds, dialogs, bottom message, ads, profile and server list, and
 * updates them from broadcasts, WebSocket messages, OpenVPN status callbacks and repository flows.
 * Construction registers three broadcast receivers and a WebSocket observer and starts collectors,
 * and onCleared undoes those registrations, so the two must stay in step. OpenVPN status reaches
 * this class only after setActivity installs its listener. toggleConnectionState moves
 * DISCONNECTED to CONNECTING, and resetConnection is the one place that returns every counter to
 * zero.
 */
package com.ralrelor.app.ui.screens.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.app.AppConfig
import com.ralrelor.app.MainActivity
import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.Advertisement
import com.ralrelor.app.data.models.SelectedServer
import com.ralrelor.app.data.models.Server
import com.ralrelor.app.data.models.ServerListItem
import com.ralrelor.app.data.models.UserProfileResponse
import com.ralrelor.app.data.repository.AdvertisementRepository
import com.ralrelor.app.data.repository.ServerRepository
import com.ralrelor.app.data.repository.SettingsRepository
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.manager.ServerSelectionManager
import com.ralrelor.app.manager.ServerTestManager
import com.ralrelor.app.manager.TestMode
import com.ralrelor.app.manager.TrafficManager
import com.ralrelor.app.manager.VPNConnector
import com.ralrelor.app.manager.WebSocketManager
import com.ralrelor.app.service.OpenVpnController
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.util.NetworkUtils
import com.ralrelor.app.v2ray.utils.V2rayConstants
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import de.blinkt.openvpn.OnVPNStatusChangeListener
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * Hilt supplies every dependency. The theme, WebSocket, traffic, connector and test managers are
 * public so composables such as ListRow can read them directly.
 */
@HiltViewModel
class MainScreenViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userRepository: UserRepository,
    private val serverRepository: ServerRepository,
    private val advertisementRepository: AdvertisementRepository,
    private val settingsRepository: SettingsRepository,
    private val serverSelectionManager: ServerSelectionManager,
    private val openVpnController: OpenVpnController,
    private val messageDispatcher: MessageDispatcher,
    private val apiService: ApiService,
    val themeManager: ThemeManager,
    val webSocketManager: WebSocketManager,
    val trafficManager: TrafficManager,
    val vpnConnector: VPNConnector,
    val serverTestManager: ServerTestManager,
) : ViewModel() {

    private val _showMenu = MutableStateFlow(false)
    val showMenu: StateFlow<Boolean> = _showMenu
    private val _isServerExpanded = MutableStateFlow(false)
    val isServerExpanded: StateFlow<Boolean> = _isServerExpanded

    val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    /**
     * _connectionTime holds HH:MM:SS text, which CONNECTED shows as displayText. _manualDuration
     * counts the seconds that launchManualDurationCounter formats into that text.
     */
    val _connectionTime = MutableStateFlow("00:00:00")
    val _manualDuration = MutableStateFlow(0L)
    /**
     * While this job is active, OpenVPN stats no longer overwrite the timer text.
     */
    private var durationJob: Job? = null
    private val _displayText = MutableStateFlow(DISCONNECTED_TEXT)
    val displayText: StateFlow<String> = _displayText

    /**
     * Each speed is split into a number string and a unit suffix, so the number can cross-fade on
     * its own. Both reset to "0.0" and "B/s" on disconnect.
     */
    val _downloadSpeed = MutableStateFlow("0.0")
    val downloadSpeed: StateFlow<String> = _downloadSpeed
    val _uploadSpeed = MutableStateFlow("0.0")
    val uploadSpeed: StateFlow<String> = _uploadSpeed
    val _downloadSuffix = MutableStateFlow("B/s")
    val downloadSuffix: StateFlow<String> = _downloadSuffix
    val _uploadSuffix = MutableStateFlow("B/s")
    val uploadSuffix: StateFlow<String> = _uploadSuffix

    private val _showSubscriptionDialog = MutableStateFlow(false)
    val showSubscriptionDialog: StateFlow<Boolean> = _showSubscriptionDialog
    private val _subscriptionDialogTitle = MutableStateFlow("")
    val subscriptionDialogTitle: StateFlow<String> = _subscriptionDialogTitle
    private val _subscriptionDialogMessage = MutableStateFlow("")
    val subscriptionDialogMessage: StateFlow<String> = _subscriptionDialogMessage

    private val _showProfileErrorDialog = MutableStateFlow(false)
    val showProfileErrorDialog: StateFlow<Boolean> = _showProfileErrorDialog
    private val _profileErrorDialogTitle = MutableStateFlow("")
    val profileErrorDialogTitle: StateFlow<String> = _profileErrorDialogTitle
    private val _profileErrorDialogMessage = MutableStateFlow("")
    val profileErrorDialogMessage: StateFlow<String> = _profileErrorDialogMessage

    private val _bottomMessage = MutableStateFlow("")
    val bottomMessage: StateFlow<String> = _bottomMessage
    private val _showBottomMessage = MutableStateFlow(false)
    val showBottomMessage: StateFlow<Boolean> = _showBottomMessage
    private var messageJob: Job? = null

    val _advertisements = MutableStateFlow<List<Advertisement>>(emptyList())
    val advertisements: StateFlow<List<Advertisement>> = _advertisements
    private val _hasNewTicketResponses = MutableStateFlow(false)
    val hasNewTicketResponses: StateFlow<Boolean> = _hasNewTicketResponses
    private val _userProfile = MutableStateFlow<UserProfileResponse?>(null)
    val userProfile: StateFlow<UserProfileResponse?> = _userProfile
    /**
     * Reads the traffic manager's free-traffic flow directly, with no copy held here.
     */
    val showFreeChargeButton: StateFlow<Boolean> = trafficManager.usingFreeTraffic

    /**
     * Starts eagerly and assumes the device is online until the first connectivity value arrives,
     * so no offline state shows at launch.
     */
    val isOnline: StateFlow<Boolean> = NetworkUtils.observeConnectivity(context)
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    var initialDataLoadAttempted = false

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    /**
     * BestServer stays the selection until the user picks a server or a country.
     */
    private val _selectedServer = MutableStateFlow<SelectedServer>(SelectedServer.BestServer)
    val selectedServer: StateFlow<SelectedServer> = _selectedServer
    /**
     * When connecting, candidate servers are filtered by this protocol name, compared ignoring
     * case.
     */
    val _currentProtocol = MutableStateFlow("V2Ray")
    val currentProtocol: StateFlow<String> = _currentProtocol
    val serverDisplayMode: Flow<String> = settingsRepository.serverDisplayMode
    var lastConnectedServer: Server? = null

    /**
     * Server mode: one row per server by location. Country mode: one row per location, by name,
     * holding its servers.
     */
    val displayedServerList: StateFlow<List<ServerListItem>> =
        combine(_servers, serverDisplayMode) { servers, mode ->
            if (mode == "Country Split") {
                // Servers are grouped by their location string, and each group takes its code from
                // its first server; groupBy never yields an empty group, so first() cannot throw.
                // For example, three servers at one location become one CountryItemData holding
                // all three.
                servers.groupBy { it.location }
                    .map { (country, list) -> ServerListItem.CountryItemData(country, list.first().locationCode, list) }
                    .sortedWith(CountryNameComparator())
            } else {
                // Any mode other than "Country Split", including an unknown one, falls back to one
                // row per server.
                servers.sortedWith(ServerLocationComparator()).map { ServerListItem.ServerItemData(it) }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The server text is parsed as JSON and its "message" field is shown. Text that is not JSON,
     * or has no such field, gives an empty string, which shows nothing.
     */
    private val serverMessageObserver = FunctionObserver<String> { text ->
        val message = runCatching { JSONObject(text).optString("message") }.getOrDefault("")
        if (message.isNotBlank()) showMessage(message)
    }

    /**
     * Speeds arrive as "number unit" text: "12.5 KB/s" splits into "12.5" and "KB/s". Text without
     * a space is ignored and the old value stays. A duration of "0" leaves the timer text
     * unchanged.
     */
    private val speedReceiver = SpeedUpdateReceiver { duration, upload, download ->
        if (duration != "0") _connectionTime.value = duration
        upload.split(" ").takeIf { it.size >= 2 }?.let { _uploadSpeed.value = it[0]; _uploadSuffix.value = it[1] }
        download.split(" ").takeIf { it.size >= 2 }?.let { _downloadSpeed.value = it[0]; _downloadSuffix.value = it[1] }
    }

    private val v2rayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without extras are dropped. Otherwise the extras go to
            // V2rayBroadcastHandler together with this view model.
            intent?.extras?.let { V2rayBroadcastHandler(it, this@MainScreenViewModel).process() }
        }
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing title or message becomes an empty string, so the dialog still opens.
            onMessageEvent(
                MessageEvent.ShowSubscriptionDialog(
                    intent?.getStringExtra("title") ?: "",
                    intent?.getStringExtra("message") ?: ""
                )
            )
        }
    }

    /**
     * Each receiver registered here is also listed in onCleared, so adding one means adding it in
     * both places.
     */
    init {
        register(speedReceiver, AppConfig.MSG_SPEED_UPDATE)
        register(v2rayReceiver, V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT)
        register(notificationReceiver, AppConfig.MSG_SHOW_NOTIFICATION)
        webSocketManager.messages.observeForever(serverMessageObserver)
        viewModelScope.launch { isOnline.collect(NetworkStateCollector(this@MainScreenViewModel)) }
        viewModelScope.launch { settingsRepository.protocol.collect(ProtocolCollector(this@MainScreenViewModel)) }
        viewModelScope.launch { messageDispatcher.messageFlow.collect(MessageCollector(this@MainScreenViewModel)) }
        connectWebSocket()
    }

    private fun register(receiver: BroadcastReceiver, action: String) {
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun onMessageEvent(event: MessageEvent) {
        when (event) {
            is MessageEvent.ShowSubscriptionDialog -> {
                _subscriptionDialogTitle.value = event.title
                _subscriptionDialogMessage.value = event.message
                _showSubscriptionDialog.value = true
            }
            is MessageEvent.ShowMessage -> showMessage(event.message)
        }
    }

    /**
     * Passes the activity to the OpenVPN controller, and to the connector only if it is
     * MainActivity. It then installs the listener that maps OpenVPN's status strings onto
     * connectionState.
     */
    fun setActivity(activity: Activity) {
        openVpnController.setActivity(activity)
        (activity as? MainActivity)?.let { vpnConnector.setMainActivity(it) }
        openVpnController.setOnVPNStatusChangeListener(object : OnVPNStatusChangeListener {
            override fun onVPNStatusChanged(status: String) {
                // Any status other than these three strings leaves the state unchanged, but the
                // display text is still refreshed.
                when (status) {
                    "CONNECTING" -> _connectionState.value = ConnectionState.CONNECTING
                    "CONNECTED" -> _connectionState.value = ConnectionState.CONNECTED
                    "DISCONNECTED" -> resetConnection()
                }
                updateDisplayText()
            }

            override fun onConnectionStatsUpdate(duration: String, byteIn: String, byteOut: String) {
                // OpenVPN's duration is used only while no manual counter is running, so the two
                // never compete for the timer text.
                if (durationJob?.isActive != true) _connectionTime.value = duration
                trafficManager.updateOpenVpnTraffic(byteIn, byteOut)
                updateDisplayText()
            }
        })
    }

    /**
     * Refreshes the servers in a separate coroutine, then loads the profile, and asks for tickets
     * only when a stored user exists. A failed response leaves the ticket flag as it was, while a
     * null body or an empty list sets it to false.
     */
    fun updateData() {
        updateServers()
        viewModelScope.launch {
            fetchUserProfile()
            val user = userRepository.getUser().firstOrNull() ?: return@launch
            try {
                val response = apiService.getTickets("Bearer ${user.accessToken}")
                if (response.isSuccessful) {
                    _hasNewTicketResponses.value = response.body()?.any { it.hasNewResponse } == true
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to fetch tickets")
            }
        }
    }

    fun updateServers() {
        viewModelScope.launch {
            // A null result keeps the current list instead of clearing it.
            serverRepository.getServers()?.let { _servers.value = it }
        }
    }

    fun fetchAdvertisements() {
        viewModelScope.launch {
            advertisementRepository.getAdvertisements().collect(AdvertisementCollector(this@MainScreenViewModel))
        }
    }

    fun retryFetchUserProfile() {
        viewModelScope.launch { fetchUserProfile() }
    }

    /**
     * A null profile keeps the last loaded profile and raises the error dialog. A later success
     * hides the dialog again.
     */
    private suspend fun fetchUserProfile() {
        val profile = userRepository.getUserProfile()
        if (profile != null) {
            _userProfile.value = profile
            _showProfileErrorDialog.value = false
        } else {
            _profileErrorDialogTitle.value = "Profile Error"
            _profileErrorDialogMessage.value = "Could not load your profile. Please try again."
            _showProfileErrorDialog.value = true
        }
    }

    fun connectWebSocket() {
        webSocketManager.connect()
    }

    fun toggleConnectionState() {
        when (_connectionState.value) {
            ConnectionState.DISCONNECTED -> {
                // The state changes before any work starts, so a second tap during CONNECTING does
                // nothing.
                _connectionState.value = ConnectionState.CONNECTING
                updateDisplayText()
                // Candidates come from the selection manager and are then cut down to servers of
                // the current protocol. Without an active subscription, only free servers remain,
                // and a missing profile counts as unsubscribed.
                val selected = _selectedServer.value
                val subscribed = _userProfile.value?.subscription?.isActive == true
                val candidates = serverSelectionManager.getCandidateServers(selected, _servers.value)
                    .filter { it.protocols.equals(_currentProtocol.value, ignoreCase = true) && (subscribed || !it.isPremium) }
                // A single chosen server uses TestMode.FIRST, while BestServer and country
                // selections use TestMode.BEST.
                val testMode = if (selected is SelectedServer.ServerItem) TestMode.FIRST else TestMode.BEST
                viewModelScope.launch {
                    VpnConnectionStarter(this@MainScreenViewModel, candidates, testMode).start()
                    // If the state is back at DISCONNECTED once start returns, the attempt is
                    // reported as having found no server.
                    if (_connectionState.value == ConnectionState.DISCONNECTED) {
                        showMessage("No server is available right now. Please try another one.")
                    }
                    updateDisplayText()
                }
            }
            // The disconnect and the WebSocket notice both finish before the local reset, so the
            // UI shows DISCONNECTED only after both calls return.
            ConnectionState.CONNECTED -> viewModelScope.launch {
                vpnConnector.disconnect()
                webSocketManager.sendDisconnectVPN()
                resetConnection()
                updateDisplayText()
            }
            ConnectionState.CONNECTING -> {}
        }
    }

    private fun resetConnection() {
        durationJob?.cancel()
        _connectionState.value = ConnectionState.DISCONNECTED
        _uploadSpeed.value = "0.0"
        _uploadSuffix.value = "B/s"
        _downloadSpeed.value = "0.0"
        _downloadSuffix.value = "B/s"
        _connectionTime.value = "00:00:00"
    }

    /**
     * The loop runs only while the state is CONNECTED, so it must be launched after that state is
     * set. It ends on its own within about a second of any other state. For example, 3725 seconds
     * formats as 01:02:05.
     */
    fun launchManualDurationCounter() {
        durationJob?.cancel()
        durationJob = viewModelScope.launch {
            while (_connectionState.value == ConnectionState.CONNECTED) {
                val seconds = _manualDuration.value
                _connectionTime.value = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                updateDisplayText()
                delay(1000)
                _manualDuration.value = seconds + 1
            }
        }
    }

    /**
     * CONNECTED shows whatever timer text is current, so callers refresh this after changing
     * either the state or the time.
     */
    fun updateDisplayText() {
        _displayText.value = when (_connectionState.value) {
            ConnectionState.DISCONNECTED -> DISCONNECTED_TEXT
            ConnectionState.CONNECTING -> "Connecting..."
            ConnectionState.CONNECTED -> _connectionTime.value
        }
    }

    fun selectServer(server: Server) {
        _selectedServer.value = SelectedServer.ServerItem(server)
        // Picking a server also switches the protocol. A server whose protocols is "openvpn" sets
        // "OpenVPN", which then passes the case-insensitive filter in toggleConnectionState.
        setProtocol(if (server.protocols.equals("openvpn", ignoreCase = true)) "OpenVPN" else "V2Ray")
    }

    fun selectCountry(country: String, countryCode: String) {
        // A country selection leaves the protocol unchanged.
        _selectedServer.value = SelectedServer.CountryItem(country, countryCode)
    }

    fun selectBestServer(protocol: String) {
        _selectedServer.value = SelectedServer.BestServer
        setProtocol(protocol)
    }

    private fun setProtocol(protocol: String) {
        // The in-memory value changes at once, while saving it to settings runs in a coroutine.
        _currentProtocol.value = protocol
        viewModelScope.launch { settingsRepository.setProtocol(protocol) }
    }

    fun setServerDisplayMode(mode: String) {
        viewModelScope.launch { settingsRepository.setServerDisplayMode(mode) }
    }

    fun toggleMenu() {
        _showMenu.value = !_showMenu.value
    }

    fun toggleServerExpansion() {
        _isServerExpanded.value = !_isServerExpanded.value
    }

    fun hideSubscriptionDialog() {
        _showSubscriptionDialog.value = false
    }

    /**
     * Shows the message at the bottom for three seconds; a newer message replaces it.
     */
    fun showMessage(message: String) {
        // Cancelling the previous job first stops an older timer from hiding the newer message
        // early.
        messageJob?.cancel()
        _bottomMessage.value = message
        _showBottomMessage.value = true
        messageJob = viewModelScope.launch {
            delay(3000)
            _showBottomMessage.value = false
        }
    }

    override fun onCleared() {
        // This list must match the receivers registered in init, because unregistering a receiver
        // that was never registered throws.
        listOf(speedReceiver, v2rayReceiver, notificationReceiver).forEach { context.unregisterReceiver(it) }
        webSocketManager.messages.removeObserver(serverMessageObserver)
        super.onCleared()
    }

    private companion object {
        const val DISCONNECTED_TEXT = "Disconnected"
    }
}
