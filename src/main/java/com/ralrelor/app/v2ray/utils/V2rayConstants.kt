/*
 * Names the broadcast action and extras through which V2rayController reports tunnel state and
 * statistics.
 */
package com.ralrelor.app.v2ray.utils

object V2rayConstants {
    /**
     * Senders set their own package on this action, so only this app receives it.
     */
    const val V2RAY_SERVICE_STATICS_BROADCAST_INTENT = "com.RalreLor.app.V2RAY_SERVICE_STATICS"
    const val SERVICE_DURATION_EXTRA = "SERVICE_DURATION_EXTRA"
    const val UPLOAD_SPEED_EXTRA = "UPLOAD_SPEED_EXTRA"
    const val DOWNLOAD_SPEED_EXTRA = "DOWNLOAD_SPEED_EXTRA"
    const val UPLOADED_TRAFFIC_EXTRA = "UPLOADED_TRAFFIC_EXTRA"
    const val DOWNLOADED_TRAFFIC_EXTRA = "DOWNLOADED_TRAFFIC_EXTRA"
    const val CONNECTION_STATE_EXTRA = "CONNECTION_STATE_EXTRA"

    // Enums are java.io.Serializable: sent with putExtra and read back with getSerializable
    enum class CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
}
