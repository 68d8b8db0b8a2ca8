/*
 * Support ticket with an optional response and a flag marking a new response.
 */
package com.ralrelor.app.data.models

data class Ticket(
    val id: Int,
    val subject: String,
    val message: String,
    val status: String,
    val response: String?,
    val hasNewResponse: Boolean,
    val createdAt: String
)
