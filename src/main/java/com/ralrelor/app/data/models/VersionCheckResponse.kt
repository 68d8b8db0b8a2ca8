/*
 * Version check answer; the message, latest version and download link are optional.
 */
package com.ralrelor.app.data.models

data class VersionCheckResponse(
    val valid: Boolean,
    val message: String?,
    val latestVersion: String?,
    val downloadUrl: String?
)
