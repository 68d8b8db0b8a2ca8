/*
 * Wraps the Room user table and the account endpoints behind suspend calls. The access token is
 * taken from the user flow's first emission and sent as a Bearer header, so profile and logout
 * need a stored user. Network calls go through one helper that turns a non-2xx status or any
 * thrown exception into a logged null.
 */
package com.ralrelor.app.data.repository

import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.db.UserDao
import com.ralrelor.app.data.models.GuestLoginResponse
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.models.UserProfileResponse
import com.ralrelor.app.data.models.VersionCheckResponse
import com.ralrelor.app.data.models.VersionResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import retrofit2.Response
import timber.log.Timber

/**
 * The stored user (Room) and the account calls to the backend. Failed calls return null.
 */
@Singleton
class UserRepository @Inject constructor(
    private val apiService: ApiService,
    private val userDao: UserDao
) {
    /**
     * Without JvmName the property getter and the getUser() function would both compile to getUser
     * and clash on the JVM.
     */
    @get:JvmName("userFlow")
    val user: Flow<UserEntity?> = userDao.getUser()

    fun getUser(): Flow<UserEntity?> = user

    suspend fun insertUser(user: UserEntity) = userDao.insertUser(user)

    /**
     * The helper is inline so the suspend API call inside request runs in the caller's coroutine.
     * A successful response with no body still returns null.
     */
    private inline fun <T> call(name: String, request: () -> Response<T>): T? = try {
        val response = request()
        if (response.isSuccessful) response.body() else {
            Timber.e("$name failed: ${response.code()}")
            null
        }
    } catch (e: Exception) {
        Timber.e(e, "$name failed")
        null
    }

    suspend fun getUserProfile(): UserProfileResponse? {
        // firstOrNull takes one snapshot of the table; with no stored user, no request is made.
        val token = user.firstOrNull()?.accessToken ?: return null
        return call("Profile") { apiService.getUserProfile("Bearer $token") }
    }

    suspend fun checkAppVersion(versionName: String): VersionCheckResponse? =
        call("Version check") { apiService.checkAppVersion(versionName) }

    suspend fun getLatestVersion(): VersionResponse? =
        call("Latest version") { apiService.getLatestVersion() }

    suspend fun guestLogin(username: String): GuestLoginResponse? =
        call("Guest login") { apiService.guestLogin(mapOf("username" to username)) }

    /**
     * Tells the backend, then removes the stored user. Any answer from the backend (a refused
     * token too) ends the local session; no answer at all keeps it and returns false.
     */
    suspend fun logoutUser(): Boolean {
        val stored = user.firstOrNull() ?: return false
        return try {
            apiService.logout("Bearer ${stored.accessToken}")
            userDao.deleteAll()
            true
        } catch (e: Exception) {
            Timber.e(e, "Logout failed")
            false
        }
    }
}
