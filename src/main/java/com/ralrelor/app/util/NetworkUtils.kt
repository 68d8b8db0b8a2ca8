/*
 * Turns Android's default-network callbacks into a cold flow that reports whether a network is
 * available.
 */
package com.ralrelor.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object NetworkUtils {

    /**
     * Emits the current connectivity, then each change of the default network.
     */
    fun observeConnectivity(context: Context): Flow<Boolean> = callbackFlow {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // The first value comes from the active network at collection time, before any callback
        // fires.
        @Suppress("DEPRECATION")
        trySend(manager.activeNetworkInfo?.isConnected == true)
        // distinctUntilChanged drops repeats, such as the first true followed by onAvailable for
        // the same network.
        manager.registerDefaultNetworkCallback(callback)
        // awaitClose keeps the flow open and unregisters the callback when the collector cancels,
        // so each collection registers its own callback.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
