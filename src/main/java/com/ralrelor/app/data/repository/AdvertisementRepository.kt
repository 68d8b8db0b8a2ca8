package com.ralrelor.app.data.repository

import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.Advertisement
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import timber.log.Timber

/**
 * Repository for fetching advertisement data from the server.
 */
class AdvertisementRepository @Inject constructor(
    private val apiService: ApiService
) {
    /**
     * Fetches the list of advertisements, emitting an empty list on failure.
     */
    fun getAdvertisements(): Flow<List<Advertisement>> = flow {
            val response = apiService.getAdvertisements()
            if (response.isSuccessful) {
                // A successful response with no body becomes an empty list, so collectors never
                // receive null.
                val ads: List<Advertisement> = response.body() ?: emptyList() 
                Timber.d("📢 Ads Loaded: $ads")
                emit(ads)
            } else {
                // Non-2xx responses still emit an empty list, so collectors cannot tell failure
                // from no ads.
                Timber.e("❌ Failed to fetch advertisements: ${response.errorBody()?.string()}")
                emit(emptyList())
            }
    }.catch { e ->
            // Exceptions of the request are turned into an empty list instead of reaching the
            // collector; the collector's own exceptions pass through.
            Timber.e(e, "⚠️ Error fetching advertisements")
            emit(emptyList())
    }
}
