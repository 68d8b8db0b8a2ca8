/*
 * Profile from the backend: account details, active flag, login count against its limit, and an
 * optional subscription.
 */
package com.ralrelor.app.data.models

data class UserProfileResponse(
    val userId: Int,
    val username: String?,
    val email: String?,
    val phoneNumber: String?,
    val loginType: String?,
    val isGuest: Boolean,
    val isActive: Boolean,
    val currentLogins: Int,
    val maxLogins: Int,
    val subscription: SubscriptionData?
)
