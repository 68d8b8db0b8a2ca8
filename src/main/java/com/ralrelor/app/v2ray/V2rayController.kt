/*
 * Runs one tunnel at a time as process-wide state and reports on it through package-local
 * broadcasts. startV2ray stops any running tunnel first, opens a TunnelCore for the config's first
 * server, registers a receiver that stops it when traffic runs out, and starts a one-second
 * statistics loop. stopV2ray is called by a caller, by the receiver, or by the loop when the
 * tunnel closes. Both entry points are synchronized on this object, so they never interleave.
 */
package com.ralrelor.app.v2ray

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.ralrelor.app.AppConfig
import com.ralrelor.app.manager.TrafficManager
import com.ralrelor.app.v2ray.utils.V2rayConstants
import com.ralrelor.app.v2ray.utils.V2rayConstants.CONNECTION_STATES
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber
import tunnel.TunnelCore

object V2rayController {
    /**
     * Non-null exactly while a tunnel is running; stopV2ray uses it as the running flag.
     */
    private var core: TunnelCore? = null
    private var statsJob: Job? = null
    /**
     * The context the receiver was registered on, kept so stopV2ray unregisters from the same one.
     */
    private var appContext: Context? = null

    private val noTrafficReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Timber.d("V2Ray received NO_FREE_TRAFFIC broadcast. Stopping V2Ray.")
            stopV2ray(context)
        }
    }

    /**
     * Connects the tunnel core to the config's server (outbounds[0].settings.vnext[0]) before returning.
     * A failing start broadcasts DISCONNECTED and throws.
     */
    @Synchronized
    fun startV2ray(context: Context, remark: String, config: String, blockedApps: List<String>?) {
        // A running tunnel broadcasts DISCONNECTED here, before the new CONNECTING. With none
        // running, this call does nothing.
        stopV2ray(context)
        val ctx = context.applicationContext
        broadcastState(ctx, CONNECTION_STATES.CONNECTING)
        val tunnel = try {
            val server = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            TunnelCore(server.getString("address"), server.getInt("port"))
        } catch (e: Exception) {
            Timber.e(e, "V2Ray failed to start: $remark")
            broadcastState(ctx, CONNECTION_STATES.DISCONNECTED)
            throw e
        }
        // State is stored only after the tunnel has opened, so a failed start leaves nothing for
        // stopV2ray to undo.
        core = tunnel
        appContext = ctx
        // Not exported, so other apps can't deliver the broadcast that stops the tunnel.
        ContextCompat.registerReceiver(
            ctx, noTrafficReceiver, IntentFilter(AppConfig.MSG_NO_FREE_TRAFFIC), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        broadcastState(ctx, CONNECTION_STATES.CONNECTED)
        Timber.d("V2Ray connected: $remark")
        statsJob = CoroutineScope(Dispatchers.IO).launch { reportStatistics(ctx, tunnel) }
    }

    private suspend fun reportStatistics(ctx: Context, tunnel: TunnelCore) {
        val start = System.currentTimeMillis()
        var lastUp = 0L
        var lastDown = 0L
        while (true) {
            delay(1000)
            if (!tunnel.isOpen) {
                Timber.w("V2Ray connection lost")
                stopV2ray(ctx)
                return
            }
            val up = tunnel.bytesOut
            val down = tunnel.bytesIn
            // Whole elapsed seconds: 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5,
            // shown as "01:02:05".
            val seconds = (System.currentTimeMillis() - start) / 1000
            ctx.sendBroadcast(Intent(V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT).setPackage(ctx.packageName).apply {
                putExtra(V2rayConstants.CONNECTION_STATE_EXTRA, CONNECTION_STATES.CONNECTED)
                putExtra(V2rayConstants.SERVICE_DURATION_EXTRA, String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                // Speeds are the byte deltas since the previous tick, about one second apart, so
                // 250_000 more bytes out shows "250.0 KB/s".
                putExtra(V2rayConstants.UPLOAD_SPEED_EXTRA, formatBytes(up - lastUp) + "/s")
                putExtra(V2rayConstants.DOWNLOAD_SPEED_EXTRA, formatBytes(down - lastDown) + "/s")
                putExtra(V2rayConstants.UPLOADED_TRAFFIC_EXTRA, formatBytes(up))
                putExtra(V2rayConstants.DOWNLOADED_TRAFFIC_EXTRA, formatBytes(down))
            })
            // Uses the same deltas as the speeds, so each byte is passed on once. Skipped when
            // getInstance returns null.
            TrafficManager.getInstance()?.updateV2RayTraffic(up - lastUp, down - lastDown)
            lastUp = up
            lastDown = down
        }
    }

    @Synchronized
    fun stopV2ray(context: Context) {
        // Returns before touching anything when no tunnel is running, so repeated or late calls
        // broadcast nothing.
        val tunnel = core ?: return
        core = null
        statsJob?.cancel()
        statsJob = null
        tunnel.close()
        appContext?.unregisterReceiver(noTrafficReceiver)
        appContext = null
        broadcastState(context.applicationContext, CONNECTION_STATES.DISCONNECTED)
        Timber.d("V2Ray stopped")
    }

    private fun broadcastState(ctx: Context, state: CONNECTION_STATES) {
        ctx.sendBroadcast(
            Intent(V2rayConstants.V2RAY_SERVICE_STATICS_BROADCAST_INTENT).setPackage(ctx.packageName)
                .putExtra(V2rayConstants.CONNECTION_STATE_EXTRA, state)
        )
    }

    /**
     * Uses decimal units with one place: 999 gives "999 B", 1_000 gives "1.0 KB" and 1_500_000
     * gives "1.5 MB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_000_000 -> String.format("%.1f MB", bytes / 1_000_000.0)
        bytes >= 1_000 -> String.format("%.1f KB", bytes / 1_000.0)
        else -> "$bytes B"
    }
}
