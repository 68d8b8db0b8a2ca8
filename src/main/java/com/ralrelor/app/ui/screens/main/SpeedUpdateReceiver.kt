package com.ralrelor.app.ui.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralrelor.app.AppConfig

/**
 * A [BroadcastReceiver] implementation for receiving speed update broadcasts.
 *
 * @param onSpeedUpdate A callback to handle the received speed update parameters.
 */
class SpeedUpdateReceiver(
    private val onSpeedUpdate: (duration: String, upload: String, download: String) -> Unit,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The action must match exactly, case included. Missing extras become "0" or "0.0", so the
        // callback always gets non-null strings.
        if (intent?.action == AppConfig.MSG_SPEED_UPDATE) {
            val duration = intent.getStringExtra("duration") ?: "0"
            val speedUpload = intent.getStringExtra("upload_speed") ?: "0.0"
            val speedDownload = intent.getStringExtra("download_speed") ?: "0.0"
            onSpeedUpdate(duration, speedUpload, speedDownload)
        }
    }
}
