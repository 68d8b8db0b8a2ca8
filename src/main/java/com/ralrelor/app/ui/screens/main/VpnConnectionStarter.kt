/*
 * Picks a server from the candidates through serverTestManager, connects to it with vpnConnector
 * and records the result as the view model's connection state. On success it stores the server,
 * sends a connect_vpn message over the WebSocket, and may restart the manual duration counter.
 */
package com.ralrelor.app.ui.screens.main

import com.ralrelor.app.data.models.Server
import com.ralrelor.app.manager.TestMode
import org.json.JSONObject
import timber.log.Timber

/**
 * Helper class to start the VPN connection process.
 * It selects the optimal server, connects, sends an immediate WebSocket message,
 * and starts manual duration tracking for OpenVPN connections without free traffic.
 */

class VpnConnectionStarter(
    private val viewModel: MainScreenViewModel,
    private val candidateServers: List<Server>,
    private val testMode: TestMode,
) {
    suspend fun start() {
        // When no server is selected, the attempt ends as DISCONNECTED without calling the
        // connector.
        val optimalServer = viewModel.serverTestManager.selectServer(candidateServers, testMode)
        if (optimalServer == null) {
            viewModel._connectionState.value = ConnectionState.DISCONNECTED
            return
        }
        val connected = viewModel.vpnConnector.connect(optimalServer)
        // Holds server_id and action "connect_vpn"; it is built before the result is known but
        // sent only if connect returns true.
        val jsonMessage = JSONObject().apply {
            put("server_id", optimalServer.id)
            put("action", "connect_vpn")
        }.toString()
        Timber.d("Preparing to send server connection message with server_id: ${optimalServer.id}")
        if (connected) {
            viewModel.lastConnectedServer = optimalServer
            viewModel._connectionState.value = ConnectionState.CONNECTED
            viewModel.webSocketManager.sendMessage(jsonMessage)
            // The protocols string must equal "openvpn" exactly, so any other value skips the
            // manual counter.
            if (!viewModel.trafficManager.usingFreeTraffic.value && optimalServer.protocols == "openvpn") {
                viewModel._manualDuration.value = 0L
                viewModel.launchManualDurationCounter()
            }
            Timber.d("VPN Connected to ${optimalServer.name} with ID: ${optimalServer.id}")
        } else {
            viewModel._connectionState.value = ConnectionState.DISCONNECTED
            Timber.d("VPN Connection Failed")
        }
    }
}
