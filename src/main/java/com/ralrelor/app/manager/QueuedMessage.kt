/*
 * Pairs a message with an optional acknowledgement callback and retry defaults.
 */
package com.ralrelor.app.manager

data class QueuedMessage(
    val message: String,
    val onAck: (() -> Unit)? = null,
    var attempts: Int = 0,
    val maxRetries: Int = 3,
    val retryDelay: Long = 2000L
)
