/*
 * Login answer with the user id, name and tokens; the refresh token and login type may be absent.
 */
package com.ralrelor.app.data.models

data class GuestLoginResponse(
    val userId: Int,
    val username: String,
    val accessToken: String,
    val refreshToken: String?,
    val loginType: String?
)
