/*
 * Applies one V2ray status Bundle to MainScreenViewModel state: the connection time, the upload
 * and download speeds split into number and unit, and the connection state. It then refreshes the
 * display text. Each handler is bound to a single Bundle given at construction.
 */
package com.ralrelor.app.ui.screens.main

import android.os.Bundle
import com.ralrelor.app.v2ray.utils.V2rayConstants
import timber.log.Timber

/**
 * Handles processing of V2ray broadcast data within the MainScreenViewModel.
 */
class V2rayBroadcastHandler(private val extras: Bundle, private val viewModel: MainScreenViewModel) {

    /**
     * Any exception from reading the Bundle or updating state is logged and swallowed, so fields
     * applied before the failure keep their new values and later fields stay untouched.
     */
    fun process() {
        try {
            // Update connection duration
            extras.getString("SERVICE_DURATION_EXTRA")?.let {
                viewModel._connectionTime.value = it
            }

            // Update speed values, using defaults if null
            val uploadSpeed = extras.getString("UPLOAD_SPEED_EXTRA") ?: "0 B/s"
            val downloadSpeed = extras.getString("DOWNLOAD_SPEED_EXTRA") ?: "0 B/s"
            val uploadTraffic = extras.getString("UPLOADED_TRAFFIC_EXTRA") // Can be null
            val downloadTraffic = extras.getString("DOWNLOADED_TRAFFIC_EXTRA") // Can be null

            // Split upload speed string into value and suffix
            val uploadParts = uploadSpeed.split(" ")
            // Splitting "1.5 KB/s" gives "1.5" and "KB/s"; a string with no space leaves the
            // previous value and suffix unchanged.
            if (uploadParts.size >= 2) {
                viewModel._uploadSpeed.value = uploadParts[0]
                viewModel._uploadSuffix.value = uploadParts[1]
            }

            // Split download speed string into value and suffix
            val downloadParts = downloadSpeed.split(" ")
            if (downloadParts.size >= 2) {
                viewModel._downloadSpeed.value = downloadParts[0]
                viewModel._downloadSuffix.value = downloadParts[1]
            }

            // Extract and handle the connection state
            val conState = extras.getSerializable("CONNECTION_STATE_EXTRA") as? V2rayConstants.CONNECTION_STATES
            conState?.let {
                when (it) {
                    V2rayConstants.CONNECTION_STATES.DISCONNECTED -> {
                        // Resets only on a change into DISCONNECTED, so repeated disconnect
                        // broadcasts keep the speeds and time just set above.
                        if (viewModel._connectionState.value != ConnectionState.DISCONNECTED) {
                            viewModel._connectionState.value = ConnectionState.DISCONNECTED
                            viewModel._uploadSpeed.value = "0.0"
                            viewModel._uploadSuffix.value = "B/s"
                            viewModel._downloadSpeed.value = "0.0"
                            viewModel._downloadSuffix.value = "B/s"
                            viewModel._connectionTime.value = "00:00:00"
                            viewModel.updateDisplayText()
                        }
                    }

                    V2rayConstants.CONNECTION_STATES.CONNECTING -> {
                        viewModel._connectionState.value = ConnectionState.CONNECTING
                    }

                    V2rayConstants.CONNECTION_STATES.CONNECTED -> {
                        viewModel._connectionState.value = ConnectionState.CONNECTED
                    }
                }
            }

            // Runs for every Bundle, even after the disconnect branch has already called it.
            viewModel.updateDisplayText()
        } catch (e: Exception) {
            Timber.e(e, "Error processing V2ray broadcast data")
        }
    }
}
