/*
 * Carries a version string, download URL, release notes and creation time, all as plain strings.
 */
package com.ralrelor.app.data.models

data class VersionResponse(
    val version: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val createdAt: String
)
