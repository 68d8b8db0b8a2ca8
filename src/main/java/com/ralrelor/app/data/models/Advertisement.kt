/*
 * Advertisement record with a title, image and target link, all defaulting to empty.
 */
package com.ralrelor.app.data.models

data class Advertisement(
    val title: String = "",
    val imageUrl: String = "",
    val targetUrl: String = ""
)
