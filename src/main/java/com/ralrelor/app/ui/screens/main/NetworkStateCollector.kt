/*
 * Reacts to network-availability booleans by refreshing data after an offline-to-online change and
 * on the first online emission.
 */
package com.ralrelor.app.ui.screens.main

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class NetworkStateCollector(
    private val viewModel: MainScreenViewModel,
) : FlowCollector<Boolean> {
    /**
     * Starts false, so a first emission that is already online is not treated as a reconnection.
     */
    private var wasOffline = false

    override suspend fun emit(value: Boolean) {
        if (value) {
            if (wasOffline) {
                Timber.d("Network reconnected, refreshing data...")
                viewModel.showMessage("Refreshing data...")
                viewModel.updateData()
                if (!viewModel.webSocketManager.isSocketConnected()) {
                    Timber.d("Reconnecting WebSocket after network restoration.")
                    viewModel.connectWebSocket()
                }
            }
            // The view model flag limits this load to the first online emission; later online
            // emissions skip it.
            if (!viewModel.initialDataLoadAttempted) {
                viewModel.updateData()
                viewModel.initialDataLoadAttempted = true
            }
            wasOffline = false
        } else {
            Timber.d("Network offline.")
            wasOffline = true
        }
    }
}
