/*
 * Validates the sign-up fields, posts them with the stored guest's access token, and on success
 * stores the registered account as the local user. Results leave only through two flows: error
 * carries a message for the screen's dialog, and signedUp turns true once the new user is saved.
 * Every failure, from empty fields to a thrown network error, ends in error rather than an
 * exception.
 */
package com.ralrelor.app.ui.screens.signup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.UserEntity
import com.ralrelor.app.data.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Turns the stored guest into a registered user on the backend and stores the returned user.
 */
@HiltViewModel
class SignUpViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val apiService: ApiService
) : ViewModel() {
    /**
     * Null means no message is showing; clearError returns it to null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Only ever set to true, and the screen navigates away when it is.
     */
    private val _signedUp = MutableStateFlow(false)
    val signedUp: StateFlow<Boolean> = _signedUp

    fun signUp(username: String, email: String, password: String) {
        // isBlank also rejects whitespace-only input such as "  " before any request is made. The
        // password is sent untrimmed.
        if (username.isBlank() || email.isBlank() || password.isBlank()) {
            _error.value = "Please fill in username, email and password"
            return
        }
        viewModelScope.launch {
            try {
                // This is the first stored user, or null if the flow completes without one. Its
                // googleId is carried into the new record.
                val guest = userRepository.getUser().firstOrNull()
                val response = apiService.signUp(
                    "Bearer ${guest?.accessToken}",
                    mapOf("username" to username.trim(), "email" to email.trim(), "password" to password)
                )
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    userRepository.insertUser(
                        UserEntity(
                            userId = body.userId,
                            username = body.username,
                            accessToken = body.accessToken,
                            refreshToken = body.refreshToken,
                            email = email.trim(),
                            googleId = guest?.googleId,
                            loginType = body.loginType,
                            isGuest = false
                        )
                    )
                    // Set only after insertUser returns, so the profile screen opened next can
                    // read the saved user.
                    _signedUp.value = true
                } else {
                    // The backend explains a refusal in "detail".
                    _error.value = runCatching {
                        // An error body of {"detail": "Email taken"} becomes "Email taken". A
                        // missing body, non-JSON text or a detail that isn't a string falls back
                        // to a message such as "Sign-up failed (400)".
                        JsonParser.parseString(response.errorBody()?.string()).asJsonObject["detail"].asString
                    }.getOrDefault("Sign-up failed (${response.code()})")
                }
            } catch (e: Exception) {
                Timber.e(e, "Sign-up failed")
                _error.value = e.localizedMessage ?: "Sign-up failed"
            }
        }
    }

    fun clearError() {
        _error.value = null
    }
}
