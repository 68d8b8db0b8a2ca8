package com.ralrelor.app.ui.screens.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * A central dispatcher for events that require a brief, single notification
 * to the user.
 */
@Singleton
class MessageDispatcher @Inject constructor() {

    /**
     * No replay or buffer: emit suspends until subscribers take the message, and with none it is
     * dropped.
     */
    private val _messageFlow = MutableSharedFlow<String>()
    val messageFlow: SharedFlow<String> = _messageFlow

    suspend fun sendMessage(message: String) {
        _messageFlow.emit(message)
    }
}
