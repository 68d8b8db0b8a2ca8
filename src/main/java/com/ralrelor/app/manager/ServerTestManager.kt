/*
 * Picks a server by timing a plain TCP connect to the host and port found in each server's config.
 * selectServer runs on the IO dispatcher. It either walks the candidates in order until one
 * answers, or tests them all at once and keeps the fastest. A config that cannot be parsed counts
 * the same as a server that does not answer.
 */
package com.ralrelor.app.manager

import com.ralrelor.app.data.models.Server
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Tests servers by the time to open a TCP connection to the address in their config.
 */
@Singleton
class ServerTestManager @Inject constructor() {

    suspend fun selectServer(candidates: List<Server>, testMode: TestMode): Server? = withContext(Dispatchers.IO) {
        when (testMode) {
            // FIRST tests servers one after another, so each unreachable server can cost up to 2 s
            // before the next one is tried.
            TestMode.FIRST -> candidates.firstOrNull { connectTime(it) != null }
            TestMode.BEST -> coroutineScope {
                // BEST starts every test at once in a child scope. Pairing each server with its
                // time lets failures be dropped before taking the minimum, and an empty or
                // all-failing list gives null.
                candidates.map { server -> async { server to connectTime(server) } }.awaitAll()
                    .filter { it.second != null }
                    .minByOrNull { it.second!! }?.first
            }
        }.also { Timber.d("Server test ($testMode) selected: ${it?.name}") }
    }

    /** Milliseconds to connect, or null when the server does not answer. */
    private fun connectTime(server: Server): Long? = try {
        val (host, port) = address(server.config)
        Socket().use { socket ->
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            (System.nanoTime() - start) / 1_000_000
        }
    } catch (e: Exception) {
        Timber.d("Server ${server.name} does not answer: ${e.message}")
        null
    }

    // V2Ray JSON (outbounds[0].settings.vnext[0]) or OpenVPN text (remote host port)
    private fun address(config: String): Pair<String, Int> {
        // A config starting with a brace is read as JSON; anything else is searched for a remote
        // line.
        if (config.trimStart().startsWith("{")) {
            val vnext = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            return vnext.getString("address") to vnext.getInt("port")
        }
        // MULTILINE lets ^ match at every line start, so the first "remote host port" line
        // anywhere in the text is used.
        val remote = Regex("""^\s*remote\s+(\S+)\s+(\d+)""", RegexOption.MULTILINE).find(config)
            ?: throw IllegalArgumentException("No server address in config")
        return remote.groupValues[1] to remote.groupValues[2].toInt()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 2000
    }
}
