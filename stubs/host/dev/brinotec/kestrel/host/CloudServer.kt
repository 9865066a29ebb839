package dev.brinotec.kestrel.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Stand-in for the Kestrel cloud service on 127.0.0.1: sign-in (password + TOTP/recovery code, OIDC, QR login), sessions, favorites sync, remote control. */
class CloudServer(port: Int = 0) {
    class User(val password: String, val totpSecret: String?, val recoveryCodes: MutableSet<String>)
    class Session(val id: String, val username: String, var accessToken: String, var refreshToken: String) {
        var revokedAt: String? = null
    }
    class QrLogin(val username: String) {
        var challenge: String? = null
        var decision: Boolean? = null
    }
    private class OidcCode(val username: String, val challenge: String, val redirectUri: String)

    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val oidcCodes = ConcurrentHashMap<String, OidcCode>()
    private val qrLogins = ConcurrentHashMap<String, QrLogin>()

    /** The user signed in at the identity provider in the browser; null turns OIDC sign-in down. */
    @Volatile
    var oidcUser: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                exchange.reply(500, error("internal", "$e"))
            } finally {
                exchange.close()
            }
        }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    fun addUser(username: String, password: String, totpSecret: String? = null, vararg recoveryCodes: String) {
        users[username] = User(password, totpSecret, recoveryCodes.toMutableSet())
    }

    /** The code an authenticator app shows now for [username] (RFC 6238: SHA-1, 30 s, 6 digits). */
    fun totp(username: String, step: Long = Instant.now().epochSecond / 30): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(users.getValue(username).totpSecret!!.toByteArray(), "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0xf
        return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
    }

    /** Access tokens time out: each session gets a new one it must fetch with its refresh token. */
    fun expireAccessTokens() = sessions.values.forEach { it.accessToken = token() }

    /** What the web app shows for [username]: a QR code holding this server's URL and a secret. */
    fun showQrLogin(username: String): String {
        val secret = token()
        qrLogins[secret] = QrLogin(username)
        return "kestrel://qr-login?apiBaseUrl=${URLEncoder.encode(baseUrl, "UTF-8")}&secret=$secret"
    }

    /** The web user approves or refuses the login the app claimed with [qrCode]. */
    fun decideQrLogin(qrCode: String, approve: Boolean) {
        qrLogins.getValue(qrCode.substringAfter("secret=")).decision = approve
    }

    /** The session an `Authorization: Bearer` header names, or null after answering 401. */
    fun authorized(exchange: HttpExchange): Session? {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions.values.firstOrNull { it.accessToken == bearer && it.revokedAt == null }
        if (session == null) exchange.reply(401, error("invalid_token", "Access token is not valid"))
        return session
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val route = "${exchange.requestMethod} $path"
        when {
            route == "POST /v1/auth/login" -> login(exchange, exchange.body())
            route == "POST /v1/auth/refresh" -> {
                val refreshToken = exchange.body().text("refreshToken")
                val session = sessions.values.firstOrNull { it.refreshToken == refreshToken && it.revokedAt == null }
                    ?: return exchange.reply(401, error("session_expired", "Session expired"))
                session.accessToken = token()
                session.refreshToken = token()
                exchange.reply(200, authResponse(session))
            }
            route.startsWith("DELETE /v1/auth/sessions/") -> {
                val session = authorized(exchange) ?: return
                if (session.id != path.substringAfterLast('/')) return exchange.reply(404, error("not_found", "No such session"))
                session.revokedAt = Instant.now().toString()
                exchange.reply(200, buildJsonObject { put("session", buildJsonObject { put("id", session.id); put("revokedAt", session.revokedAt) }) })
            }
            route == "GET /v1/auth/oidc/authorize" -> {
                val query = exchange.requestURI.rawQuery.split('&').associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                // Only redirect_uri, code_challenge and state are read here; client_id,
                // response_type and scope are neither required nor checked, unlike an OAuth 2.0
                // authorization endpoint, which refuses a request lacking client_id or
                // response_type.
                val redirectUri = query.getValue("redirect_uri")
                val username = oidcUser
                // The access_denied redirect carries no state, unlike OAuth 2.0, where an error
                // response must echo the state the request sent.
                val answer = if (username == null) {
                    "error=access_denied&error_description=${URLEncoder.encode("The identity provider refused the sign-in", "UTF-8")}"
                } else {
                    val code = token()
                    // The challenge is stored and later checked as S256 whatever
                    // code_challenge_method says, whereas PKCE treats a request without that
                    // parameter as the plain method.
                    oidcCodes[code] = OidcCode(username, query.getValue("code_challenge"), redirectUri)
                    "code=$code&state=${URLEncoder.encode(query.getValue("state"), "UTF-8")}"
                }
                exchange.responseHeaders.add("Location", "$redirectUri?$answer")
                exchange.sendResponseHeaders(302, -1)
            }
            route == "POST /v1/auth/oidc/token" -> {
                val body = exchange.body()
                val code = oidcCodes.remove(body.text("code"))
                if (code == null || code.redirectUri != body.text("redirectUri") || s256(body.text("codeVerifier")) != code.challenge) {
                    return exchange.reply(400, error("invalid_grant", "The authorization code is not valid"))
                }
                exchange.reply(200, authResponse(newSession(code.username)))
            }
            route == "POST /v1/android-login/claim" -> {
                val body = exchange.body()
                val login = qrLogins[body.text("qrSecret")]?.takeIf { it.challenge == null }
                    ?: return exchange.reply(404, error("qr_login_not_found", "This QR code is no longer valid"))
                login.challenge = body.text("verifierChallenge")
                exchange.reply(202, pending())
            }
            route == "POST /v1/android-login/poll" -> {
                val body = exchange.body()
                val secret = body.text("qrSecret")
                val login = qrLogins[secret]?.takeIf { it.challenge == s256(body.text("verifier")) }
                    ?: return exchange.reply(404, error("qr_login_not_found", "This QR code is no longer valid"))
                when (login.decision) {
                    null -> exchange.reply(202, pending())
                    false -> exchange.reply(403, error("qr_login_refused", "Sign-in was refused in the web app"))
                    true -> {
                        qrLogins.remove(secret)
                        val session = newSession(login.username)
                        exchange.reply(200, buildJsonObject {
                            put("user", buildJsonObject { put("username", login.username) })
                            put("session", sessionJson(session))
                        })
                    }
                }
            }
            path.startsWith("/v1/sync/") -> sync(exchange, route)
            path.startsWith("/v1/remote/devices") -> remote(exchange, route)
            else -> exchange.reply(404, error("not_found", "No route for $route"))
        }
    }

    // Remote control: a user's devices, the commands the web app queues for them, their acks and reported states.
    class Device(val id: String, val username: String, val clientDeviceId: String, var name: String) {
        @Volatile var playbackState: String? = null
    }
    class Command(val id: String, val deviceId: String, val type: String, val payload: JsonElement) {
        @Volatile var status = "PENDING"
        @Volatile var errorMessage: String? = null
    }
    val devices = ConcurrentHashMap<String, Device>()
    val commands = CopyOnWriteArrayList<Command>()

    /** Acks are answered 503 while true, as when the service is down. */
    @Volatile
    var acksDown = false

    /** The web app queues a command of [type] with the JSON [payload] for [deviceId]. */
    fun queueCommand(deviceId: String, type: String, payload: String) =
        Command(token(), deviceId, type, Json.parseToJsonElement(payload)).also { commands += it }

    private fun remote(exchange: HttpExchange, route: String) {
        val session = authorized(exchange) ?: return
        val body = exchange.body()
        val clientDeviceId = body.text("clientDeviceId")
        if (route == "POST /v1/remote/devices") {
            // Registering again keeps the device and takes its new name.
            val device = devices.values.firstOrNull { it.username == session.username && it.clientDeviceId == clientDeviceId }
                ?: Device(token(), session.username, clientDeviceId, "").also { devices[it.id] = it }
            device.name = body.text("name")
            return exchange.reply(200, buildJsonObject { put("device", buildJsonObject { put("id", device.id); put("userId", "user-${session.username}") }) })
        }
        val rest = route.substringAfter("/v1/remote/devices/").split('/')
        val device = devices[rest[0]]?.takeIf { it.username == session.username && it.clientDeviceId == clientDeviceId }
            ?: return exchange.reply(404, error("device_not_found", "No such device"))
        val action = "${exchange.requestMethod} ${rest.drop(1).joinToString("/")}"
        when {
            action == "POST commands/poll" -> {
                val handed = commands.filter { it.deviceId == device.id && it.status == "PENDING" }.onEach { it.status = "DELIVERED" }
                exchange.reply(200, buildJsonObject {
                    put("commands", JsonArray(handed.map { buildJsonObject { put("id", it.id); put("type", it.type); put("payload", it.payload) } }))
                    put("serverTime", Instant.now().toString())
                })
            }
            action.startsWith("POST commands/") && action.endsWith("/ack") -> {
                if (acksDown) return exchange.reply(503, error("unavailable", "Try again later"))
                val command = commands.firstOrNull { it.id == rest[2] && it.deviceId == device.id && it.status == "DELIVERED" }
                    ?: return exchange.reply(404, error("command_not_found", "No command awaits this ack"))
                command.errorMessage = body["errorMessage"]?.jsonPrimitive?.contentOrNull
                command.status = body.text("status")
                exchange.reply(200, buildJsonObject { put("command", buildJsonObject { put("id", command.id); put("status", command.status) }) })
            }
            action == "PUT state" -> {
                device.playbackState = body.text("playbackState")
                exchange.reply(200, buildJsonObject {
                    put("state", buildJsonObject { put("lastReportedAt", Instant.now().toString()); put("playbackState", device.playbackState) })
                })
            }
            else -> exchange.reply(404, error("not_found", "No route for $route"))
        }
    }

    /** One user's synced favorites: places and their library items, with versions and the number of the change that last touched each. */
    class SyncLibrary {
        class Entry(val body: JsonObject, val version: Long, val change: Long)
        var change = 0L
        val places = LinkedHashMap<String, Entry>()
        val items = LinkedHashMap<String, Entry>()
        val deletions = mutableListOf<Pair<Long, JsonObject>>()
    }

    val libraries = ConcurrentHashMap<String, SyncLibrary>()

    private fun library(username: String) = libraries.getOrPut(username) { SyncLibrary() }

    fun placeNames(username: String) = library(username).places.values.map { it.body.text("name") }

    /** Adds a place with its library item, or changes [placeId]'s; both take the next version. Returns the place's id. */
    @Synchronized
    fun putPlace(username: String, name: String, lat: Double, lng: Double, placeId: String = token()): String = with(library(username)) {
        val version = (places[placeId]?.version ?: 0) + 1
        change++
        places[placeId] = SyncLibrary.Entry(
            buildJsonObject { put("id", placeId); put("name", name); put("lat", lat); put("lng", lng); put("version", version) }, version, change,
        )
        val itemId = items.entries.firstOrNull { it.value.body.text("placeId") == placeId }?.key ?: token()
        items[itemId] = SyncLibrary.Entry(
            buildJsonObject { put("id", itemId); put("kind", "PLACE"); put("placeId", placeId); put("version", version) }, version, change,
        )
        placeId
    }

    /** Deletes a place with its library item and records the deletion. */
    @Synchronized
    fun deletePlace(username: String, placeId: String) = with(library(username)) {
        change++
        places.remove(placeId)
        items.values.removeIf { it.body.text("placeId") == placeId }
        deletions += change to buildJsonObject { put("entityId", placeId); put("entityType", "PLACE"); put("deletedAt", Instant.now().toString()) }
    }

    @Synchronized
    private fun sync(exchange: HttpExchange, route: String) {
        val username = authorized(exchange)?.username ?: return
        when (route) {
            "GET /v1/sync/bootstrap" -> exchange.reply(200, changesSince(library(username), 0))
            "GET /v1/sync/changes" -> {
                val since = exchange.requestURI.query.orEmpty().substringAfter("since=").toLongOrNull()
                    ?: return exchange.reply(400, error("invalid_cursor", "Unknown sync cursor"))
                exchange.reply(200, changesSince(library(username), since))
            }
            "POST /v1/sync/upload" -> exchange.reply(200, upload(username, exchange.body()))
            else -> exchange.reply(404, error("not_found", "No route for $route"))
        }
    }

    private fun changesSince(library: SyncLibrary, since: Long) = buildJsonObject {
        put("places", JsonArray(library.places.values.filter { it.change > since }.map { it.body }))
        put("libraryItems", JsonArray(library.items.values.filter { it.change > since }.map { it.body }))
        put("deletions", JsonArray(library.deletions.filter { it.first > since }.map { it.second }))
        put("syncCursor", "${library.change}")
        put("serverTime", Instant.now().toString())
    }

    /** Creates take a new place; a delete is refused as a conflict when its base version is not the cloud's. */
    private fun upload(username: String, body: JsonObject): JsonObject {
        val library = library(username)
        val (uploaded, conflicts, failed) = List(3) { mutableListOf<JsonObject>() }
        body.getValue("changes").jsonArray.map { it.jsonObject }.forEach { change ->
            val id = change.text("clientMutationId")
            val place = change.getValue("place").jsonObject
            val name = place.text("name")
            val current = place["remoteId"]?.jsonPrimitive?.contentOrNull?.let { library.places[it] }
            val type = change.text("type")
            fun fail(message: String) = failed.add(buildJsonObject { put("clientMutationId", id); put("message", message) })
            when {
                type == "PLACE_CREATE" && name.isBlank() -> fail("A place needs a name")
                type == "PLACE_CREATE" -> {
                    val placeId = putPlace(username, name, place.text("lat").toDouble(), place.text("lng").toDouble())
                    uploaded += buildJsonObject {
                        put("clientMutationId", id)
                        put("place", library.places.getValue(placeId).body)
                        put("libraryItem", library.items.values.first { it.body.text("placeId") == placeId }.body)
                    }
                }
                type != "PLACE_DELETE" -> fail("Unknown change $type")
                current == null -> fail("Place $name is not in the cloud")
                current.version != change["baseVersion"]?.jsonPrimitive?.longOrNull -> conflicts += buildJsonObject {
                    put("clientMutationId", id); put("remoteVersion", current.version); put("place", current.body)
                }
                else -> {
                    deletePlace(username, current.body.text("id"))
                    uploaded += buildJsonObject { put("clientMutationId", id) }
                }
            }
        }
        return buildJsonObject { put("uploaded", JsonArray(uploaded)); put("conflicts", JsonArray(conflicts)); put("failed", JsonArray(failed)) }
    }

    private fun login(exchange: HttpExchange, body: JsonObject) {
        val username = body.text("username")
        val user = users[username]?.takeIf { it.password == body.text("password") }
            ?: return exchange.reply(401, error("invalid_credentials", "Wrong username or password"))
        val totpCode = body["totpCode"]?.jsonPrimitive?.content
        val recoveryCode = body["recoveryCode"]?.jsonPrimitive?.content
        val step = Instant.now().epochSecond / 30
        val valid = when {
            totpCode != null -> user.totpSecret != null && (totpCode == totp(username, step) || totpCode == totp(username, step - 1))
            recoveryCode != null -> user.recoveryCodes.remove(recoveryCode)
            else -> false
        }
        if (!valid) return exchange.reply(401, error("invalid_code", "Wrong one-time or recovery code"))
        exchange.reply(200, authResponse(newSession(username)))
    }

    private fun newSession(username: String) = Session(token(), username, token(), token()).also { sessions[it.id] = it }

    private fun sessionJson(session: Session) = buildJsonObject {
        put("id", session.id)
        put("accessToken", session.accessToken)
        put("refreshToken", session.refreshToken)
    }

    private fun authResponse(session: Session) = buildJsonObject {
        put("user", buildJsonObject { put("id", "user-${session.username}"); put("username", session.username) })
        put("session", sessionJson(session))
    }

    private fun pending() = buildJsonObject { put("retryAfterSeconds", 1); put("status", "pending") }

    private fun error(code: String, message: String) = buildJsonObject { put("code", code); put("message", message) }

    private fun token() = UUID.randomUUID().toString()

    private fun s256(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun HttpExchange.body(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    private fun JsonObject.text(key: String): String = getValue(key).jsonPrimitive.content

    private fun HttpExchange.reply(status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
