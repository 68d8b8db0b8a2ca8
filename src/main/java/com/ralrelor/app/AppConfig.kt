/*
 * Holds app-wide constants: backend URLs, byte-size units, notification channel and id values, and
 * the action strings and extras used for messages about the service. The URL properties are
 * getters, so each read checks the system property again, and a property set later still takes
 * effect.
 */
package com.ralrelor.app

object AppConfig {

    // Backend addresses; the system properties point runs and tests at the stand-ins.
    val API_URL: String get() = System.getProperty("ralrelor.api_url") ?: "https://backend.example/api/"
    val WS_URL: String get() = System.getProperty("ralrelor.ws_url") ?: "wss://ws.service.example/ws/vpn/"
    val IMAGES_URL: String get() = System.getProperty("ralrelor.images_url") ?: "https://images.example/"

    /**
     * Because BYTE is a Long, every larger unit is a Long too, so products such as 3 * GIGA_BYTE =
     * 3221225472 go past Int's range without overflowing.
     */
    private const val BYTE = 1L
    const val KILO_BYTE = 1024 * BYTE
    const val MEGA_BYTE = 1024 * KILO_BYTE
    const val GIGA_BYTE = 1024 * MEGA_BYTE

    const val MANI_CHANNEL_ID = "RalreLor_CH_ID"
    const val MANI_CHANNEL_NAME = "RalreLor Background Service"

    const val NOTIFICATION_CHANNEL_ID = "RalreLor_CH_ID_NOTIF"

    const val DIAKO_PACKAGE = "com.ralrelor.app"

    const val NOTIFICATION_ID = 98959815

    // Intent Messages
    const val IS_RUNNING_EXTRA = "isRunning"
    const val MSG_CHECK_SERVICE_STATUS = "com.RalreLor.app.CHECK_SERVICE_STATUS"
    const val MSG_SERVICE_STATUS_RESPONSE = "com.RalreLor.app.SERVICE_STATUS_RESPONSE"
    const val MSG_NO_FREE_TRAFFIC = "com.RalreLor.app.NO_FREE_TRAFFIC"
    const val MSG_SPEED_UPDATE = "com.RalreLor.app.UPDATE_SPEED"
    const val MSG_SHOW_NOTIFICATION = "com.RalreLor.app.SHOW_NOTIFICATION"
    const val MSG_MEASURE_CONFIG = 7
    const val MSG_MEASURE_CONFIG_SUCCESS = "71"

    // Service warning messages
    const val SERVICE_MSG_WARNING = "service_msg_warning"      // Warning message
    const val SERVICE_MSG_TIME_WARNING = "service_msg_time_warning"      // Warning message specifically about remaining time
    const val SERVICE_MSG_TRAFFIC_WARNING = "service_msg_traffic_warning"      // Warning message specifically about remaining traffic
}
