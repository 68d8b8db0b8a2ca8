/*
 * Wraps the OpenVPN library's VPNHelper around the current activity. setActivity must run first:
 * it creates the helper and registers a receiver for the no-free-traffic broadcast. Until then,
 * start, stop, status and result calls reach a null helper and do nothing. When that broadcast
 * arrives, the VPN is stopped and a notification request is broadcast with a title and message.
 * stopVPN first reports the disconnect over WebSocketManager, and cleanup unregisters the receiver
 * and detaches the helper.
 */
package com.ralrelor.app.service

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.ralrelor.app.AppConfig
import android.util.Log
import androidx.core.content.ContextCompat
import com.ralrelor.app.manager.WebSocketManager
import de.blinkt.openvpn.OnVPNStatusChangeListener
import de.blinkt.openvpn.VPNHelper
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class OpenVpnController {
    /**
     * Replaced with a new helper on every setActivity call.
     */
    var vpnHelper: VPNHelper? = null
    /**
     * Read by stopVPN for the WebSocket message and by cleanup to reach the application context.
     */
    private var activity: Activity? = null
    private var statusChangeListener: OnVPNStatusChangeListener? = null
    /**
     * Non-null exactly while the receiver is registered. cleanup resets it, so a later setActivity
     * registers again.
     */
    private var noTrafficReceiver: BroadcastReceiver? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
        vpnHelper = VPNHelper(activity)
        registerNoTrafficReceiver(activity)
    }
    
    private fun registerNoTrafficReceiver(context: Context) {
        // Registered only once, on the application context, so a later setActivity (a recreated
        // activity) neither loses the receiver nor keeps the old activity referenced.
        if (noTrafficReceiver == null) {
            noTrafficReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    // The filter admits only this action. The check also guards against a null
                    // intent.
                    if (intent?.action == AppConfig.MSG_NO_FREE_TRAFFIC) {
                        Timber.d("OpenVPN received NO_FREE_TRAFFIC broadcast. Stopping VPN connection.")
                        stopVPN()
                        // Here, context is the one the receiver was delivered on, from the
                        // application context used at registration.
                        showTrafficLimitNotification(context)
                    }
                }
            }
            
            // From Android 13, the not-exported flag goes straight to registerReceiver. Older
            // versions go through ContextCompat, which accepts the same flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(
                    noTrafficReceiver,
                    IntentFilter(AppConfig.MSG_NO_FREE_TRAFFIC),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                ContextCompat.registerReceiver(
                    context.applicationContext,
                    noTrafficReceiver,
                    IntentFilter(AppConfig.MSG_NO_FREE_TRAFFIC),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            Timber.d("NO_FREE_TRAFFIC broadcast receiver registered for OpenVPN")
        }
    }
    
    private fun showTrafficLimitNotification(context: Context?) {
        // With a null context, no notification request is sent.
        context?.let {
            // The request goes out as a broadcast with "title" and "message" extras, for whichever
            // receiver handles MSG_SHOW_NOTIFICATION.
            val intent = Intent(AppConfig.MSG_SHOW_NOTIFICATION)
            intent.putExtra("title", "OpenVPN Disconnected")
            intent.putExtra("message", "Your free traffic has been depleted. VPN connection has been terminated.")
            context.sendBroadcast(intent)
            Timber.d("Traffic limit notification broadcast sent")
        }
    }

    fun setOnVPNStatusChangeListener(listener: OnVPNStatusChangeListener) {
        statusChangeListener = listener
        vpnHelper?.setOnVPNStatusChangeListener(listener)
    }

    fun startVPN(
        config: String,
        username: String,
        password: String,
        name: String,
        bypassPackages: List<String>
    ) {
        // Does nothing until setActivity has created the helper.
        vpnHelper?.startVPN(config, username, password, name, bypassPackages)
    }

    fun stopVPN() {
        try {
            // Send disconnect status to WebSocket
            try {
                // The disconnect message is sent before the helper stops. Its own try block means
                // a WebSocket failure still lets the tunnel stop.
                activity?.let { activity ->
                    WebSocketManager.getInstance(activity).sendDisconnectVPN()
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to send WebSocket disconnect message")
            }

            vpnHelper?.stopVPN()
        } catch (e: Exception) {
            // Outer failures are logged and swallowed, so callers such as the receiver and
            // VPNConnector.disconnect get no exception.
            Log.d(
                "com.ralrelor.app", e.toString()
            )

        }
    }

    /**
     * A missing helper counts as not connected.
     */
    fun isConnected(): Boolean = vpnHelper?.isConnected() == true

    /**
     * With no helper, the safe call yields null and toString gives the text "null".
     */
    fun getStatus(): String = vpnHelper?.status.toString()

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result to the helper. Nothing happens if the helper is null.
        vpnHelper?.onActivityResult(requestCode, resultCode, data)
    }
    
    fun cleanup() {
        try {
            // The receiver is unregistered only if an activity was set, through the same
            // application context used to register it.
            activity?.let { act ->
                noTrafficReceiver?.let {
                    act.applicationContext.unregisterReceiver(it)
                    noTrafficReceiver = null
                }
            }
            // Runs even when there was no receiver to remove. It is skipped only if unregistering
            // throws.
            vpnHelper?.onDetachedFromWindow()
        } catch (e: Exception) {
            Log.d("com.ralrelor.app", "Error during cleanup: ${e.message}")
        }
    }
}
