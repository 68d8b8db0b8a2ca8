/*
 * Keeps the user's support tickets as state, loading them at creation and again after each ticket
 * is sent. Each request takes its bearer token from the stored user at the moment it runs. Every
 * failure becomes a message in error instead of an exception.
 */
package com.ralrelor.app.ui.screens.ticket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralrelor.app.data.api.ApiService
import com.ralrelor.app.data.models.Ticket
import com.ralrelor.app.data.repository.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

@HiltViewModel
class TicketViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val apiService: ApiService
) : ViewModel() {
    private val _tickets = MutableStateFlow<List<Ticket>>(emptyList())
    val tickets: StateFlow<List<Ticket>> = _tickets

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        loadTickets()
    }

    /**
     * Reads the stored user afresh on each call, so a token saved after this view model was
     * created is still used.
     */
    private suspend fun authorization() = "Bearer ${userRepository.getUser().firstOrNull()?.accessToken}"

    fun loadTickets() {
        viewModelScope.launch {
            try {
                val response = apiService.getTickets(authorization())
                // A failed response keeps the current list and reports the status code; a missing
                // body gives an empty list.
                if (response.isSuccessful) _tickets.value = response.body().orEmpty()
                else _error.value = "Could not load the tickets (${response.code()})"
            } catch (e: Exception) {
                Timber.e(e, "Failed to fetch tickets")
                _error.value = "Could not load the tickets"
            }
        }
    }

    /** Returns false when a field is empty; the new ticket is listed once the backend has it. */
    fun createTicket(subject: String, message: String): Boolean {
        if (subject.isBlank() || message.isBlank()) {
            _error.value = "Please enter a subject and a message"
            return false
        }
        // The request runs after createTicket has returned, so its outcome reaches the screen only
        // through tickets and error.
        viewModelScope.launch {
            try {
                val response = apiService.createTicket(authorization(), mapOf("subject" to subject, "message" to message))
                // Success reloads the whole list rather than adding the ticket locally, so the
                // shown list matches what the backend holds.
                if (response.isSuccessful) loadTickets()
                else _error.value = "Could not send the ticket (${response.code()})"
            } catch (e: Exception) {
                Timber.e(e, "Failed to create ticket")
                _error.value = "Could not send the ticket"
            }
        }
        return true
    }

    fun clearError() {
        _error.value = null
    }
}
