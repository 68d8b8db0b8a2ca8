/*
 * Starts and stops the VPN for a chosen server by handing off to one of two engines: OpenVPN
 * through the injected controller, or V2Ray through V2rayController. connect picks the engine from
 * the server's protocol string and runs on the IO dispatcher. Both engines need a MainActivity, so
 * setMainActivity must be called before connect or disconnect.
 */
package com.ralrelor.app.manager

import android.content.Context
import com.ralrelor.app.MainActivity
import com.ralrelor.app.data.models.Server
import com.ralrelor.app.service.OpenVpnController
import com.ralrelor.app.v2ray.V2rayController
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class VPNConnector @Inject constructor(
    @ApplicationContext private val context: Context,
    private val openVpnController: OpenVpnController
) {

    /**
     * Held by this singleton between calls. connect returns false when it is unset.
     */
    private var mainActivity: MainActivity? = null

    fun setMainActivity(activity: MainActivity) {
        this.mainActivity = activity
        Timber.d("MainActivity set in VPNConnector")
    }

    suspend fun connect(server: Server): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Timber.d("Connecting VPN using server: ${server.name} with protocol: ${server.protocols}")

                when (server.protocols) {
                    "openvpn" -> {
                        // The activity is only checked here, not passed on. The OpenVPN controller
                        // uses the activity it received through its own setActivity.
                        if (mainActivity == null) {
                            Timber.e("MainActivity not set for OpenVPN connection")
                            return@withContext false
                        }
                        // No username or password is sent, and no packages bypass the tunnel.
                        openVpnController.startVPN(server.config, "", "", server.name, emptyList())
                    }
                    "v2ray" -> {
                        // A missing activity ends the call with false before V2Ray is touched.
                        val activity = mainActivity ?: return@withContext false
                        // Location is lowercased, then its first letter capitalized
                        V2rayController.startV2ray(activity, server.location.lowercase().replaceFirstChar { it.uppercase() }, server.config, null)
                    }
                }

               // True means the start call returned without throwing, not that the tunnel is
               // already up.
               true
            } catch (e: Exception) {
                Timber.e(e, "Error connecting VPN")
                false
            }
        }
    }

    suspend fun disconnect(message: String? = null): Boolean {
        // V2Ray is stopped on the caller's dispatcher before the switch to IO. Both engines are
        // stopped, whichever one is running.
        V2rayController.stopV2ray(mainActivity!!)
        return withContext(Dispatchers.IO) {
            try {
                Timber.d("Disconnecting VPN")
                // stopVPN catches its own exceptions, so this path returns true in the shown code.
                openVpnController.stopVPN()
                true
            } catch (e: Exception) {
                Timber.e(e, "Error disconnecting VPN")
                false
            }
        }
    }

}
