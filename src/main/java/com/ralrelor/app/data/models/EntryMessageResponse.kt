/*
 * Entry message from the backend: the text is always present, while the title and link are
 * optional.
 */
package com.ralrelor.app.data.models

data class EntryMessageResponse(
    val title: String?,
    val message: String,
    val link: String?
)
