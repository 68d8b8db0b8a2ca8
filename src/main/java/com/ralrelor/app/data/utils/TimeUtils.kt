/*
 * Converts a timestamp that carries an offset into coarse English age text by whole-unit floor
 * division.
 */
package com.ralrelor.app.data.utils

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/**
 * "3 days ago"-style text for an ISO-8601 date; unparsable text is returned as it is.
 */
fun formatRelativeTime(isoDate: String): String {
    val then = try {
        // A timestamp without an offset fails to parse here and is returned unchanged.
        OffsetDateTime.parse(isoDate).toInstant()
    } catch (e: Exception) {
        return isoDate
    }
    // Times in the future clamp to zero and read "just now".
    val seconds = Duration.between(then, Instant.now()).seconds.coerceAtLeast(0)
    fun ago(n: Long, unit: String) = "$n $unit${if (n == 1L) "" else "s"} ago"
    return when {
        seconds < 60 -> "just now"
        seconds < 3600 -> ago(seconds / 60, "minute")
        seconds < 86400 -> ago(seconds / 3600, "hour")
        // Months count as 30 days and years as 365. For example, 45 days is 3888000 s, past the
        // 30-day bound, and 3888000 / 2592000 = 1 gives "1 month ago".
        seconds < 86400 * 30 -> ago(seconds / 86400, "day")
        seconds < 86400 * 365 -> ago(seconds / (86400 * 30), "month")
        else -> ago(seconds / (86400 * 365), "year")
    }
}
