/*
 * Keeps a bounded in-memory copy of log lines for the info screen.
 */
package com.ralrelor.app.ui.screens.info

import timber.log.Timber

/**
 * Keeps the last lines logged through Timber for the info screen, and logs them like DebugTree.
 */
object InfoLogTree : Timber.DebugTree() {
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)
        // Appending and trimming share one lock, so the buffer holds at most 200 lines and drops
        // the oldest first. A null tag prints as "null".
        synchronized(lines) {
            lines.addLast("$tag: $message")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun recentLines(): List<String> = synchronized(lines) { lines.toList() }
}
