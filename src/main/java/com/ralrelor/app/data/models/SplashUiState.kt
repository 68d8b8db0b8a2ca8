/*
 * Outcomes of the splash screen's startup: loading, a stored or guest user, an error, a required
 * update, or an inactive user with a message.
 */
package com.ralrelor.app.data.models

sealed class SplashUiState {
    object Loading : SplashUiState()
    data class Success(val user: UserEntity) : SplashUiState()
    data class GuestSuccess(val username: String) : SplashUiState()
    data class Error(val message: String) : SplashUiState()
    data class UpdateRequired(
        val message: String,
        val latestVersion: String,
        val downloadUrl: String
    ) : SplashUiState()
    data class InactiveUser(val message: EntryMessageResponse) : SplashUiState()
}
