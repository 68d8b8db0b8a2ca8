/*
 * The three phases of the VPN link that the main screen shows.
 */
package com.ralrelor.app.ui.screens.main

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
