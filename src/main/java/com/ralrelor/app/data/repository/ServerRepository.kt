/*
 * Loads the server list using the stored user's access token, sent as a Bearer header, and copies
 * each API entry into a Server model.
 */
package com.ralrelor.app.data.repository

import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.Server
import javax.inject.Inject
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

/**
 * Repository for fetching the list of available VPN servers.
 */
class ServerRepository @Inject constructor(
    private val apiService: ApiService,
    private val userRepository: UserRepository
) {
    suspend fun getServers(): List<Server>? {
        // Only the first emitted user is read; with no user the request is skipped and null is
        // returned.
        val user = userRepository.getUser().firstOrNull() ?: return null
        
        return try {
            val response = apiService.getServers("Bearer ${user.accessToken}")
            if (response.isSuccessful) {
                // A successful response with no body still yields null through the safe call.
                response.body()?.map {
                    Server(
                        id = it.id,
                        name = it.name,
                        location = it.location,
                        locationCode = it.locationCode,
                        protocols = it.protocols,
                        isPremium = it.isPremium,
                        isActive = it.isActive,
                        config = it.config,
                        currentConnections = it.currentConnections,
                        maxConnections = it.maxConnections
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Thrown failures are logged, while a non-success response returns null without
            // logging.
            Timber.e(e, "Failed to fetch servers")
            null
        }
    }
}
