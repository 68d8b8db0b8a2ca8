/*
 * Stand-in for the VPN service's backend, which can't be had here: the HTTP API under /api/ that
 * ApiService calls, the WebSocket /ws/vpn/?token= that WebSocketManager talks to, and /images/ for
 * the ad banners (plain generated placeholders). Users, tokens, subscriptions, usage, VPN sessions
 * and tickets are real in-memory state; servers, ads, plans, messages and versions come from
 * backend-data.json. Server configs point at TCP echo listeners on 127.0.0.1 opened here
 * ({{PORT_A}}, {{PORT_B}}, {{PORT_C}}) and at one port where nothing listens ({{PORT_DEAD}}).
 */
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object BackendStub {
    private const val GB = 1024.0 * 1024 * 1024
    private val gson = GsonBuilder().serializeNulls().create()
    private val loopback = InetAddress.getByName("127.0.0.1")

    class User(val id: Int, var username: String, val token: String) {
        val refreshToken = UUID.randomUUID().toString()
        var email: String? = null
        var isGuest = true
        var isActive = true
        var plan: JsonObject? = null
        var startDate: Instant? = null
        var endDate: Instant? = null
        var usedBytes = 0L
        val tickets = mutableListOf<Ticket>()
        internal val sessions = mutableSetOf<Session>()
        val currentLogins get() = sessions.size
    }

    class Ticket(val id: Int, val subject: String, val message: String, val createdAt: String) {
        var status = "open"
        var response: String? = null
        var hasNewResponse = false
    }

    private var server: MockWebServer? = null
    private val listeners = mutableListOf<ServerSocket>()
    private val ports = mutableMapOf<String, Int>()
    private lateinit var data: JsonObject
    private val users = mutableListOf<User>()
    private var nextUserId = 1
    private var nextTicketId = 1

    var minVersion = "1.0"

    /** The path of each request since the last reset, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun start(port: Int = 0) {
        repeat(3) { i -> ports["PORT_" + "ABC"[i]] = openEcho() }
        ports["PORT_DEAD"] = ServerSocket(0, 1, loopback).use { it.localPort }
        reset()
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = synchronized(BackendStub) {
                    requests += request.requestUrl!!.encodedPath
                    try {
                        route(request)
                    } catch (e: Exception) {
                        reply(400, mapOf("detail" to e.toString()))
                    }
                }
            }
            start(loopback, port)
        }
    }

    fun shutdown() {
        server?.shutdown()
        server = null
        listeners.forEach { it.close() }
        listeners.clear()
    }

    fun url(path: String): String = server!!.url(path).newBuilder().host("127.0.0.1").build().toString()

    /** Forgets every user and reloads the data file. */
    @Synchronized
    fun reset() {
        var text = javaClass.getResource("/backend-data.json")!!.readText()
        ports.forEach { (name, port) ->
            text = text.replace("\"{{$name}}\"", "$port").replace("{{$name}}", "$port")
        }
        data = JsonParser.parseString(text).asJsonObject
        minVersion = data["minVersion"].asString
        users.clear()
        requests.clear()
    }

    @Synchronized
    fun createUser(username: String = "user_$nextUserId", guest: Boolean = true): User =
        User(nextUserId++, username, UUID.randomUUID().toString()).also {
            it.isGuest = guest
            users += it
        }

    fun userByToken(token: String?): User? = users.firstOrNull { it.token == token }

    /** Gives the user the plan from now (or from [startDaysAgo] days ago) for the plan's days. */
    @Synchronized
    fun subscribe(user: User, planId: Int, startDaysAgo: Long = 0) {
        val plan = data["plans"].asJsonArray.map { it.asJsonObject }.first { it["id"].asInt == planId }
        user.plan = plan
        user.startDate = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(startDaysAgo, ChronoUnit.DAYS)
        user.endDate = user.startDate!!.plus(plan["days"].asLong, ChronoUnit.DAYS)
        user.usedBytes = 0
    }

    @Synchronized
    fun setUsedTraffic(user: User, bytes: Long) {
        user.usedBytes = bytes
    }

    /** A real entry message for [lang]; a null message removes it. */
    @Synchronized
    fun setEntryMessage(lang: String, title: String?, message: String?, link: String? = null) {
        val messages = data["entryMessages"].asJsonObject
        if (message == null) messages.remove(lang)
        else messages.add(lang, gson.toJsonTree(mapOf("title" to title, "message" to message, "link" to link)))
    }

    @Synchronized
    fun respondToTicket(ticketId: Int, response: String) {
        users.flatMap { it.tickets }.first { it.id == ticketId }.apply {
            this.response = response
            status = "answered"
            hasNewResponse = true
        }
    }

    private fun openEcho(): Int {
        val socket = ServerSocket(0, 50, loopback)
        listeners += socket
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    client.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } }
                }
            }
        }
        return socket.localPort
    }

    private fun reply(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun ok(body: Any?) = reply(200, body)

    private fun JsonObject.text(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/images/")) return image(path)
        if (path == "/ws/vpn/") {
            val user = userByToken(url.queryParameter("token")) ?: return reply(401, mapOf("detail" to "Invalid token"))
            return MockResponse().withWebSocketUpgrade(Session(user))
        }
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        val lang = url.queryParameter("lang") ?: "en"
        when ("${request.method} ${path.removePrefix("/api")}") {
            "GET /advertisements/" -> return ok(data["advertisements"])
            "GET /subscription-plans/" -> return ok(data["plans"])
            "GET /version/latest/" -> return ok(data["latestVersion"])
            "GET /version/check/" -> return ok(versionCheck(url.queryParameter("version")!!))
            "GET /entry-message/" -> return ok(entryMessage(lang, url.queryParameter("user_id")))
            "POST /auth/guest/" -> {
                val username = body.text("username") ?: return reply(400, mapOf("detail" to "Username required"))
                if (users.any { it.username == username }) return reply(400, mapOf("detail" to "Username already taken"))
                return ok(loginResponse(createUser(username)))
            }
        }
        val user = userByToken(request.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return reply(401, mapOf("detail" to "Invalid token"))
        return when ("${request.method} ${path.removePrefix("/api")}") {
            "GET /servers/" -> ok(servers())
            "GET /profile/" -> ok(profile(user))
            "GET /tickets/" -> ok(user.tickets)
            "POST /tickets/" -> {
                val subject = body.text("subject")
                val message = body.text("message")
                if (subject == null || message == null) return reply(400, mapOf("detail" to "Subject and message required"))
                ok(Ticket(nextTicketId++, subject, message, now()).also { user.tickets += it })
            }
            "POST /auth/signup/" -> signUp(user, body)
            "POST /auth/logout/" -> {
                user.sessions.clear()
                users.remove(user)
                ok(mapOf("detail" to "Logged out"))
            }
            else -> reply(404, mapOf("detail" to "Not found"))
        }
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun versionCheck(version: String): Map<String, Any?> {
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val current = parts(version)
        val min = parts(minVersion)
        val cmp = (0 until maxOf(current.size, min.size))
            .map { current.getOrElse(it) { 0 } - min.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        val latest = data["latestVersion"].asJsonObject
        return mapOf(
            "valid" to (cmp >= 0),
            "message" to if (cmp >= 0) null else "Version $version is no longer supported. Please update to ${latest["version"].asString}.",
            "latestVersion" to latest["version"].asString,
            "downloadUrl" to latest["downloadUrl"].asString
        )
    }

    private fun localized(key: String, lang: String): String {
        val texts = data[key].asJsonObject
        return (texts[lang] ?: texts["en"]).asString
    }

    private fun entryMessage(lang: String, userId: String?): JsonElement {
        val user = users.firstOrNull { it.id.toString() == userId }
        if (user != null && !user.isActive) {
            return gson.toJsonTree(mapOf(
                "title" to localized("inactiveUserTitle", lang),
                "message" to data["inactiveUserMessage"].asString,
                "link" to null
            ))
        }
        return data["entryMessages"].asJsonObject[lang]
            ?: gson.toJsonTree(mapOf("title" to null, "message" to localized("noActiveMessage", lang), "link" to null))
    }

    private fun servers() = data["servers"].asJsonArray.map { element ->
        element.asJsonObject.deepCopy().apply {
            val id = get("id").asInt
            if (get("config").isJsonObject) addProperty("config", get("config").toString())
            addProperty("currentConnections", users.sumOf { u -> u.sessions.count { it.serverId == id } })
        }
    }

    private fun trafficLimit(user: User): Long? =
        user.plan?.get("traffic")?.asString?.removeSuffix("GB")?.toDoubleOrNull()?.let { (it * GB).toLong() }

    private fun inPeriod(user: User) =
        user.plan != null && Instant.now().let { it >= user.startDate!! && it < user.endDate!! }

    private fun hasActiveSubscription(user: User) =
        inPeriod(user) && trafficLimit(user).let { it == null || user.usedBytes < it }

    private fun profile(user: User) = mapOf(
        "userId" to user.id,
        "username" to user.username,
        "email" to user.email,
        "phoneNumber" to null,
        "loginType" to if (user.isGuest) "guest" else "email",
        "isGuest" to user.isGuest,
        "isActive" to user.isActive,
        "currentLogins" to user.currentLogins,
        "maxLogins" to (user.plan?.get("maxLogins")?.asInt ?: 1),
        "subscription" to user.plan?.let { plan ->
            mapOf(
                "isActive" to hasActiveSubscription(user),
                "startDate" to user.startDate.toString(),
                "endDate" to user.endDate.toString(),
                "plan" to mapOf("name" to plan["name"].asString, "traffic" to plan["traffic"].asString),
                "usedTraffic" to user.usedBytes / GB
            )
        }
    )

    private fun loginResponse(user: User) = mapOf(
        "userId" to user.id,
        "username" to user.username,
        "accessToken" to user.token,
        "refreshToken" to user.refreshToken,
        "loginType" to if (user.isGuest) "guest" else "email"
    )

    private fun signUp(user: User, body: JsonObject): MockResponse {
        val username = body.text("username")
        val email = body.text("email")
        val password = body.text("password")
        return when {
            !user.isGuest -> reply(400, mapOf("detail" to "Already registered"))
            username == null || email == null || password == null ->
                reply(400, mapOf("detail" to "Username, email and password required"))
            !email.contains("@") -> reply(400, mapOf("detail" to "Invalid email"))
            users.any { it !== user && it.username == username } -> reply(400, mapOf("detail" to "Username already taken"))
            else -> {
                user.username = username
                user.email = email
                user.isGuest = false
                ok(loginResponse(user))
            }
        }
    }

    private fun image(path: String): MockResponse {
        val image = BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x404040 or (path.hashCode() and 0x7F7F7F)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, rgb)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
    }

    /** One WebSocket connection of a user; it holds a VPN session while serverId is set. */
    internal class Session(private val user: User) : WebSocketListener() {
        var serverId: Int? = null

        private fun WebSocket.answer(vararg pairs: Pair<String, Any?>) = send(gson.toJson(mapOf(*pairs)))

        private fun end() {
            serverId = null
            user.sessions.remove(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(BackendStub) {
            val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            when (message?.get("action")?.asString) {
                "ping" -> webSocket.answer("action" to "pong", "message" to "pong")
                "connect_vpn" -> {
                    val id = message["server_id"]?.asInt
                    val server = data["servers"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }
                    when {
                        server == null -> webSocket.answer("message" to "Server not found")
                        server["isPremium"].asBoolean && !hasActiveSubscription(user) ->
                            webSocket.answer("message" to "No active subscription")
                        else -> {
                            serverId = id
                            user.sessions += this
                            webSocket.answer("action" to "connect_vpn", "message" to "Connected to ${server["name"].asString}")
                        }
                    }
                }
                "update_usage" -> {
                    if (!inPeriod(user)) {
                        webSocket.answer("message" to "No active subscription")
                    } else {
                        user.usedBytes += message["usage"]?.asLong ?: 0
                        val limit = trafficLimit(user)
                        if (limit != null && user.usedBytes >= limit) {
                            end()
                            webSocket.answer("message" to "VPN disconnected due to no traffic")
                        }
                    }
                }
                "disconnect_vpn" -> end()
                else -> webSocket.answer("message" to "Unknown action")
            }
            Unit
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(BackendStub) { end() }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) =
            synchronized(BackendStub) { end() }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8089)
        println("Backend stand-in on ${url("/")} (API ${url("/api/")}, WebSocket ${url("/ws/vpn/")}, echo ports $ports)")
        Thread.currentThread().join()
    }
}
