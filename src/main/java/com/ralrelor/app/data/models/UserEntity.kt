package com.ralrelor.app.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored user; subscriptionDataJson holds the last SubscriptionData as JSON.
 */
@Entity(tableName = "user")
data class UserEntity(
    @PrimaryKey val userId: Int,
    val username: String?,
    val accessToken: String,
    val refreshToken: String?,
    val email: String? = null,
    val number: String? = null,
    val googleId: String? = null,
    val loginType: String? = null,
    val isGuest: Boolean = true,
    val subscriptionDataJson: String? = null
)
