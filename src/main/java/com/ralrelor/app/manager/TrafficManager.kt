/*
 * Meters VPN traffic, drawing a locally stored free allowance down for free users and reporting
 * usage to the server over the WebSocket for paid users. On construction it registers itself as
 * the static instance, clamps a negative free balance to zero on the IO dispatcher and, if a user
 * exists, reads the profile and starts a 30-second subscription poll. A change in free/paid status
 * starts or cancels a 60-second job that sends the OpenVPN usage gathered in _openVpnTraffic and
 * then resets it. updateOpenVpnTraffic turns cumulative counters into deltas and speeds, while
 * updateV2RayTraffic treats its arguments as new usage.
 */
package com.ralrelor.app.manager

import android.content.Context
import android.content.Intent
import com.ralrelor.app.AppConfig
import com.ralrelor.app.data.repository.UserRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import org.json.JSONObject
import timber.log.Timber

/**
 * A singleton manager for tracking and managing VPN traffic usage
 * Supports both OpenVPN and V2Ray protocols
 * Handles free and paid traffic tracking
 */
@Singleton
class TrafficManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userRepository: UserRepository,
    private val webSocketManager: WebSocketManager
) {

    /**
     * Assigned in init before any coroutine is launched, so every later method can use it.
     */
    private var trafficDb: TrafficDatabaseManager

    private var subscriptionCheckJob: Job? = null
    private var trafficJob: Job? = null
    /**
     * Starts true, so all traffic is charged to the free allowance until a profile check finds a
     * non-guest user with an active subscription. Because of this, paid monitoring starts only
     * after the value changes to false.
     */
    private val _usingFreeTraffic = MutableStateFlow(true)
    val usingFreeTraffic: StateFlow<Boolean> = _usingFreeTraffic

    //  StateFlow to track real-time traffic
    private val _openVpnTraffic = MutableStateFlow(Pair(0L, 0L)) // (Upload, Download)
    /**
     * Upload and download bytes gathered since the last 60-second send; the monitoring job zeroes
     * it after each period.
     */
    val openVpnTraffic: StateFlow<Pair<Long, Long>> get() = _openVpnTraffic

    fun isUsingFreeTraffic(): Boolean {
        return _usingFreeTraffic.value
    }

    //  Last cumulative counters, used to compute per-update deltas
    private var previousUpload: Long = 0
    /**
     * The first call after construction measures from 0, so the whole cumulative counter it
     * receives counts as new usage.
     */
    private var previousDownload: Long = 0
    /**
     * Set at construction, so the first speed is averaged over the time since this object was
     * created.
     */
    private var lastUpdateTime: Long = System.currentTimeMillis()

    init {
        trafficDb = TrafficDatabaseManager.getInstance(context)
        Timber.d("TrafficManager initialization started")
        // Only the first manager constructed is kept; later ones are logged and ignored.
        setInstance(this)
        CoroutineScope(Dispatchers.IO).launch {
            val freeTraffic = trafficDb.getFreeTraffic()

            // A negative stored balance is rewritten as 0, so later reductions start from an empty
            // allowance.
            if (freeTraffic < 0) {
                trafficDb.setFreeTraffic(0)
            } else {
                Timber.d("Loaded free traffic from DataStore: $freeTraffic bytes")
            }

            val user = userRepository.getUser().firstOrNull()

            // With no user, no poll is started and traffic stays on the free path.
            if (user != null) {
                updateSubscriptionStatus()
                startSubscriptionCheck()
            }
        }

    }

    /**
     * Start monitoring subscription status every 30 seconds
     */
    private fun startSubscriptionCheck() {
        // Cancelling first keeps a single polling loop even if this is called again.
        subscriptionCheckJob?.cancel()
        subscriptionCheckJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                delay(30000)
                updateSubscriptionStatus()
            }
        }
    }

    /**
     * Update subscription status and switch between free & paid traffic
     */
    private suspend fun updateSubscriptionStatus() {
        // A null profile leaves the current mode and jobs unchanged.
        val userProfile = userRepository.getUserProfile()
        if (userProfile != null) {
            val isGuestUser = userProfile.isGuest
            val subscription = userProfile.subscription
            val hasActiveSubscription = subscription?.isActive ?: false

            // A guest is charged as free even when its subscription is active; for a non-guest, a
            // null subscription counts as inactive.
            val shouldUseFreeTraffic = isGuestUser || !hasActiveSubscription

            // Acting only on a change keeps each 30-second poll from restarting the monitoring job
            // and its 60-second delay.
            if (_usingFreeTraffic.value != shouldUseFreeTraffic) {
                _usingFreeTraffic.value = shouldUseFreeTraffic


                if (!shouldUseFreeTraffic) {
                    startTrafficMonitoring()
                } else {
                    trafficJob?.cancel()
                    Timber.d("⛔ Traffic monitoring stopped. User is using free traffic.")
                }
            }
        }
    }

    /**
     * Called when a user connects using V2Ray
     */
    fun updateV2RayTraffic(uploadedBytes: Long, downloadedBytes: Long) {
        if (_usingFreeTraffic.value) {
            val totalV2RayUsage = uploadedBytes + downloadedBytes
            if (totalV2RayUsage > 0) {
                // The result of reduceTraffic is not used here; depletion is judged by reading the
                // balance again.
                trafficDb.reduceTraffic(totalV2RayUsage)
                // V2ray free traffic usage is reduced

                // Check if free traffic is depleted
                val remainingFreeTraffic = trafficDb.getFreeTraffic()
                // The broadcast repeats on every call that reports usage while the balance is at
                // or below zero.
                if (remainingFreeTraffic <= 0) {
                    Timber.d("⛔ Free traffic depleted. Sending NO_FREE_TRAFFIC broadcast")
                    val noTrafficIntent = Intent(AppConfig.MSG_NO_FREE_TRAFFIC)
                    context.sendBroadcast(noTrafficIntent)
                }
                return
            }
        }
        // Paid V2Ray usage is sent at once on each call rather than batched like OpenVPN. Zero
        // usage in free mode falls through here and does nothing.
        if (!_usingFreeTraffic.value) {
            val totalTraffic = uploadedBytes + downloadedBytes
            if (totalTraffic > 0)
                sendUsedTraffic(totalTraffic)


        }
    }

    /**
     * Sends the used traffic to the server over the WebSocket
     */
    private fun sendUsedTraffic(totalTraffic: Long) {
        // The mode is checked again so a job that is still running sends nothing after a switch to
        // free traffic.
        if (!_usingFreeTraffic.value && totalTraffic > 0) {
            Timber.d("Sending Usage: $totalTraffic")
            val json = JSONObject().apply {
                put("usage", totalTraffic)
                put("action", "update_usage")
            }.toString()
            // The message has the form {"usage":1234,"action":"update_usage"}.
            webSocketManager.sendMessage(json)
        }
    }

    /**
     * Starts periodic traffic monitoring every 60 seconds for OpenVPN Paid Users
     */
    private fun startTrafficMonitoring() {
        trafficJob?.cancel() // Stop any previous job
        trafficJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                delay(60_000)

                val (totalUpload, totalDownload) = _openVpnTraffic.value
                val totalUsage = totalUpload + totalDownload

                // The pair is reset after every period, even one with no usage.
                if (totalUsage > 0) { // Send only if usage exists
                    sendUsedTraffic(totalUsage)
                    Timber.d("✅ OpenVPN Traffic Sent: $totalUsage bytes (Upload: $totalUpload, Download: $totalDownload)")
                }

                // Reset tracking for next period
                _openVpnTraffic.value = Pair(0, 0)
            }
        }
    }


    /**
     * Called with the cumulative OpenVPN byte counters
     */
    fun updateOpenVpnTraffic(byteIn: String, byteOut: String) {
        // byteOut is treated as upload and byteIn as download; text that does not parse counts as
        // 0.
        val newUpload = byteOut.toLongOrNull() ?: 0
        val newDownload = byteIn.toLongOrNull() ?: 0

        val currentTime = System.currentTimeMillis()
        // Raising the interval to at least 1 ms prevents division by zero when two updates arrive
        // in the same millisecond.
        val timeDiff = (currentTime - lastUpdateTime).coerceAtLeast(1) // Avoid division by zero

        // If the counter drops, for example after a reconnect, the delta becomes 0, and the new
        // lower value becomes the baseline for later deltas.
        val sentBytes = (newUpload - previousUpload).coerceAtLeast(0)
        val receivedBytes = (newDownload - previousDownload).coerceAtLeast(0)

        // Bytes per second: 250,000 bytes over 500 ms gives 250,000 × 1000 / 500 = 500,000, which
        // is shown as "500.00 KB/s".
        val uploadSpeed = (sentBytes * 1000) / timeDiff
        val downloadSpeed = (receivedBytes * 1000) / timeDiff

        // Update previous values
        previousUpload = newUpload
        previousDownload = newDownload
        lastUpdateTime = currentTime

        // Send formatted speed updates to the UI
        sendSpeedUpdateBroadcast(formatSpeed(uploadSpeed), formatSpeed(downloadSpeed))

        // Handle free traffic usage
        if (_usingFreeTraffic.value) {
            // The free path returns before the accumulation below, so free usage is never added to
            // _openVpnTraffic.
            val totalOpenVpnUsage = sentBytes + receivedBytes
            if (totalOpenVpnUsage > 0) {
                // A false result is taken as depletion, and two broadcasts follow: a notification
                // request and the no-free-traffic message.
                val trafficAvailable = trafficDb.reduceTraffic(totalOpenVpnUsage)
                if (!trafficAvailable) {
                    Timber.d("⛔ Free traffic depleted for OpenVPN. Disconnecting OpenVPN.")
                    val freeTrafficDepletedIntent = Intent(AppConfig.MSG_SHOW_NOTIFICATION)
                    freeTrafficDepletedIntent.putExtra("title", "Free Traffic Depleted")
                    freeTrafficDepletedIntent.putExtra("message", "Your free traffic has been depleted. Connection terminated.")
                    context.sendBroadcast(freeTrafficDepletedIntent)
                    val noTrafficIntent = Intent(AppConfig.MSG_NO_FREE_TRAFFIC)
                    context.sendBroadcast(noTrafficIntent)
                }
                // This return is reached only when there was usage; a zero delta goes on to add
                // zero to the pair.
                return
            }


        }

        // Add to temporary tracking for server updates
        _openVpnTraffic.value = Pair(
            _openVpnTraffic.value.first + sentBytes,
            _openVpnTraffic.value.second + receivedBytes
        )

    }

    /**
     * Formats speed to KB/s, MB/s
     */
    private fun formatSpeed(bytesPerSec: Long): String {
        // Decimal units are used: 1,500,000 gives "1.50 MB/s" and 999 gives "999 B/s".
        // String.format uses the default locale, so the decimal separator can vary.
        return when {
            bytesPerSec >= 1_000_000 -> String.format("%.2f MB/s", bytesPerSec / 1_000_000.0)
            bytesPerSec >= 1_000 -> String.format("%.2f KB/s", bytesPerSec / 1_000.0)
            else -> "$bytesPerSec B/s"
        }
    }

    /**
     * Sends real-time updates to the VPN UI
     */
    private fun sendSpeedUpdateBroadcast(uploadSpeed: String, downloadSpeed: String) {
        val intent = Intent(AppConfig.MSG_SPEED_UPDATE)
        // The duration extra is always "0" in this broadcast.
        intent.putExtra("duration", "0")
        intent.putExtra("upload_speed", uploadSpeed)
        intent.putExtra("download_speed", downloadSpeed)
        context.sendBroadcast(intent)
    }

    companion object {
        @Volatile
        private var instance: TrafficManager? = null

        /**
         * Before any TrafficManager is constructed, this logs an error and returns null, so
         * callers must handle null.
         */
        fun getInstance(): TrafficManager? {
            if (instance == null) {
                Timber.e("TrafficManager instance not yet created. Make sure the application is properly initialized.")
                return null
            }
            Timber.d("TrafficManager instance retrieved successfully.")
            return instance
        }

        /**
         * The first registration wins; later calls only log and leave the stored instance in
         * place.
         */
        fun setInstance(trafficManager: TrafficManager) {
            if (instance == null) {
                instance = trafficManager
                Timber.d("TrafficManager instance set successfully.")
            } else {
                Timber.d("TrafficManager instance already exists.")
            }
        }
    }

}
