/*
 * Fetches the entry message for a language and an optional user, turning every failure into null.
 */
package com.ralrelor.app.data.repository

import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.EntryMessageResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository for fetching broadcast messages from the server.
 */
@Singleton
class BroadcastRepository @Inject constructor(
    private val apiService: ApiService
) {
    suspend fun getEntryMessage(userId: String?, language: String?): EntryMessageResponse? {
        return try {
            val data = mutableMapOf<String, String?>()
            data["lang"] = language
            // A null, empty or literal "null" user id leaves user_id out, so the request is keyed
            // only by lang.
            if (!userId.isNullOrEmpty() && userId != "null") {
                data["user_id"] = userId
            }
            val response = apiService.getEntryMessage(data)
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            // Exceptions give null just like a non-success response, so callers cannot tell the
            // two apart.
            null
        }
    }
}
