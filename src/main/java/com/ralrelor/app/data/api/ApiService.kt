/*
 * Declares the backend endpoints as Retrofit suspend functions, each returning the raw Response so
 * callers check the status code themselves. Paths are relative to the Retrofit base URL and all
 * end in a slash. Endpoints that need a session take the Authorization header as a parameter, and
 * callers pass its full value, such as "Bearer " followed by the stored access token.
 */
package com.ralrelor.app.data.api

import com.ralrelor.app.data.models.Advertisement
import com.ralrelor.app.data.models.EntryMessageResponse
import com.ralrelor.app.data.models.GuestLoginResponse
import com.ralrelor.app.data.models.Server
import com.ralrelor.app.data.models.SubscriptionPlan
import com.ralrelor.app.data.models.Ticket
import com.ralrelor.app.data.models.UserProfileResponse
import com.ralrelor.app.data.models.VersionCheckResponse
import com.ralrelor.app.data.models.VersionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    @GET("advertisements/")
    suspend fun getAdvertisements(): Response<List<Advertisement>>

    @GET("entry-message/")
    suspend fun getEntryMessage(@QueryMap data: Map<String, String?>): Response<EntryMessageResponse>

    @GET("servers/")
    suspend fun getServers(@Header("Authorization") authorization: String): Response<List<Server>>

    @GET("version/check/")
    suspend fun checkAppVersion(@Query("version") versionName: String): Response<VersionCheckResponse>

    @GET("version/latest/")
    suspend fun getLatestVersion(): Response<VersionResponse>

    /**
     * Guest login sends no token; the map becomes the request body through whatever converter the
     * Retrofit instance uses.
     */
    @POST("auth/guest/")
    suspend fun guestLogin(@Body body: Map<String, String>): Response<GuestLoginResponse>

    @GET("profile/")
    suspend fun getUserProfile(@Header("Authorization") authorization: String): Response<UserProfileResponse>

    @POST("auth/logout/")
    suspend fun logout(@Header("Authorization") authorization: String): Response<Unit>

    @GET("subscription-plans/")
    suspend fun getSubscriptionPlans(): Response<List<SubscriptionPlan>>

    @GET("tickets/")
    suspend fun getTickets(@Header("Authorization") authorization: String): Response<List<Ticket>>

    @POST("tickets/")
    suspend fun createTicket(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, String>
    ): Response<Ticket>

    /**
     * Sign-up sends the current Authorization header along with the form fields and answers with
     * the same shape as a guest login.
     */
    @POST("auth/signup/")
    suspend fun signUp(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, String>
    ): Response<GuestLoginResponse>
}
