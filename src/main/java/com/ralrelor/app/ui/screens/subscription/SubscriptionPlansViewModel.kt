/*
 * Fetches the plan list from the backend when the view model is created and holds it, along with
 * any load error, as state for SubscriptionPlansScreen.
 */
package com.ralrelor.app.ui.screens.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.SubscriptionPlan
import com.ralrelor.app.data.repository.UserRepository
import com.ralrelor.app.ui.theme.ThemeManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Lists the plans the backend offers. Nothing here buys one.
 */
@HiltViewModel
class SubscriptionPlansViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val apiService: ApiService,
    val themeManager: ThemeManager
) : ViewModel() {
    private val _plans = MutableStateFlow<List<SubscriptionPlan>>(emptyList())
    val plans: StateFlow<List<SubscriptionPlan>> = _plans

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        // Runs in init, so the request starts as soon as Hilt creates the view model. Calling
        // loadPlans again refetches and replaces the list.
        loadPlans()
    }

    fun loadPlans() {
        viewModelScope.launch {
            try {
                val response = apiService.getSubscriptionPlans()
                // A successful response with no body gives an empty list. A failed one keeps the
                // previous list and reports the status code, as in "(503)".
                if (response.isSuccessful) _plans.value = response.body().orEmpty()
                else _error.value = "Could not load the plans (${response.code()})"
            } catch (e: Exception) {
                Timber.e(e, "Failed to fetch subscription plans")
                _error.value = "Could not load the plans"
            }
        }
    }

    fun clearError() {
        _error.value = null
    }
}
