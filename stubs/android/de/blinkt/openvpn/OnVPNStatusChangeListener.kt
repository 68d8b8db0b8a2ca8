// Stand-in for the OpenVPN engine's status listener (the engine itself is a device part that is not built here).
package de.blinkt.openvpn

/**
 * Called by [VPNHelper] from its worker thread.
 * Status values: "CONNECTING", "CONNECTED", "DISCONNECTED" (also after a failed start).
 * Counters are cumulative bytes for the current session as decimal strings, duration is "HH:MM:SS".
 */
interface OnVPNStatusChangeListener {
    fun onVPNStatusChanged(status: String)
    fun onConnectionStatsUpdate(duration: String, byteIn: String, byteOut: String)
}
