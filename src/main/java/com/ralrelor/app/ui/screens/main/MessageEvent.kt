package com.ralrelor.app.ui.screens.main

/**
 * A sealed class to represent a one-time event that the UI should react to.
 */
sealed class MessageEvent {
    /**
     * Data classes, so events with equal fields compare equal.
     */
    data class ShowSubscriptionDialog(val title: String, val message: String) : MessageEvent()
    data class ShowMessage(val message: String) : MessageEvent()
}
