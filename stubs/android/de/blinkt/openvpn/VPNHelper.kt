// Stand-in for the OpenVPN engine (a device part: the OpenVPN process and its tunnel are not built here).
// It connects to the config's `remote` through the tunnel core stand-in and reports status and the bytes
// really exchanged to its listener.
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import java.io.IOException
import kotlin.concurrent.thread
import tunnel.TunnelCore

class VPNHelper(private val activity: Activity) {
    @Volatile
    var status: String = "DISCONNECTED"
        private set

    private var listener: OnVPNStatusChangeListener? = null
    private var tunnel: TunnelCore? = null

    fun setOnVPNStatusChangeListener(listener: OnVPNStatusChangeListener) {
        this.listener = listener
    }

    /** Connects before returning; an unreachable remote reports DISCONNECTED and throws. */
    @Synchronized
    fun startVPN(config: String, username: String, password: String, name: String, bypassPackages: List<String>) {
        stopVPN()
        val remote = Regex("""^\s*remote\s+(\S+)\s+(\d+)""", RegexOption.MULTILINE).find(config)
            ?: throw IOException("No remote in config $name")
        setStatus("CONNECTING")
        val core = try {
            TunnelCore(remote.groupValues[1], remote.groupValues[2].toInt())
        } catch (e: IOException) {
            setStatus("DISCONNECTED")
            throw e
        }
        tunnel = core
        setStatus("CONNECTED")
        val start = System.currentTimeMillis()
        thread(isDaemon = true, name = "openvpn-stats") {
            while (true) {
                Thread.sleep(1000)
                if (tunnel !== core || !core.isOpen) break
                val s = (System.currentTimeMillis() - start) / 1000
                listener?.onConnectionStatsUpdate(
                    String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60),
                    core.bytesIn.toString(), core.bytesOut.toString()
                )
            }
            // Lost connection (not stopped by stopVPN)
            if (tunnel === core) stopVPN()
        }
    }

    @Synchronized
    fun stopVPN() {
        val core = tunnel ?: return
        tunnel = null
        core.close()
        setStatus("DISCONNECTED")
    }

    fun isConnected(): Boolean = status == "CONNECTED"

    // The VPN consent result: the stand-in needs no permission, so there is nothing to resume.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onDetachedFromWindow() {
        listener = null
    }

    private fun setStatus(newStatus: String) {
        status = newStatus
        listener?.onVPNStatusChanged(newStatus)
    }
}
