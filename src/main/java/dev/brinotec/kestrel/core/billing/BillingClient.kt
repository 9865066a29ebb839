/*
 * Talks to a billing HTTP service to fetch a catalog and to read or change a device's entitlement.
 * Every call goes through request, which checks the configured base URL, opens a connection to
 * baseUrl/billing/action, sends JSON when there is a body, and returns the response text or
 * throws. Entitlement calls go through signed, which wraps the action and payload in a message
 * carrying the device public key, a timestamp and a random request id, then signs it with
 * BillingDeviceKey. A stored phone session turns status into claim-trial, the only action that
 * carries a bearer token.
 */
package dev.brinotec.kestrel.core.billing

import android.content.Context
import dev.brinotec.kestrel.BuildConfig
import dev.brinotec.kestrel.R
import dev.brinotec.kestrel.core.phone.PhoneSessionStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BillingClient(context: Context) {
    /**
     * Trailing slashes are stripped so that joining with "/billing/catalog" never yields a double
     * slash. A blank value means the service is not configured.
     */
    private val baseUrl: String = context.getString(R.string.billing_api_base_url).trim().trimEnd('/')
    private val sessionStore = PhoneSessionStore(context)
    private val json = Json { ignoreUnknownKeys = true }

    val configured: Boolean get() = baseUrl.isNotBlank()

    suspend fun catalog(): BillingCatalog = json.decodeFromString(BillingCatalog.serializer(), request("catalog", null))

    /**
     * With a session saved for this base URL, the status call becomes claim-trial, which request
     * authorizes with that session's access token.
     */
    suspend fun status(): DeviceEntitlement = signed(if (sessionStore.load(baseUrl) != null) "claim-trial" else "status", buildJsonObject {})

    suspend fun redeem(code: String): DeviceEntitlement = signed("redeem", buildJsonObject { put("code", code) })

    suspend fun consume(runId: String, totalMeters: Int): DeviceEntitlement = signed("consume", buildJsonObject {
        put("runId", runId)
        put("totalMeters", totalMeters)
    })

    suspend fun reserve(runId: String, maxMeters: Int): DeviceEntitlement = signed("reserve", buildJsonObject {
        put("runId", runId)
        put("maxMeters", maxMeters)
    })

    suspend fun settle(runId: String, totalMeters: Int, finished: Boolean): DeviceEntitlement = signed("settle", buildJsonObject {
        put("runId", runId)
        put("totalMeters", totalMeters)
        put("finished", finished)
    })

    /**
     * The message is serialized to a string before signing, so the signature covers exactly the
     * text sent in the message field. The check throws IllegalStateException before any key use
     * when no URL is configured.
     */
    private suspend fun signed(action: String, payload: JsonObject): DeviceEntitlement = withContext(Dispatchers.IO) {
        check(configured) { "兑换服务尚未开通" }
        val message = buildJsonObject {
            put("publicKey", BillingDeviceKey.publicKey())
            put("issuedAt", System.currentTimeMillis())
            put("requestId", UUID.randomUUID().toString())
            put("action", action)
            put("payload", payload)
        }.toString()
        val envelope = buildJsonObject {
            put("message", message)
            put("signature", BillingDeviceKey.sign(message))
        }.toString()
        json.decodeFromString(DeviceEntitlement.serializer(), request(action, envelope))
    }

    // Only HTTPS is accepted, except plain HTTP to a loopback host in debug builds.
    private fun verifyEndpoint() {
        check(configured) { "兑换服务尚未开通" }
        val uri = URI(baseUrl)
        val localDebug = BuildConfig.DEBUG && uri.scheme == "http" && uri.host in listOf("127.0.0.1", "localhost", "10.0.2.2")
        check((uri.scheme == "https" || localDebug) && uri.userInfo == null && uri.query == null && uri.fragment == null) { "授权服务地址配置不安全" }
    }

    private fun readBody(stream: InputStream?): String {
        val bytes = stream?.use {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Reading stops once the output exceeds MAX_BODY_BYTES, so at most one extra 4096-byte
            // buffer is read. For example, a 65,537-byte body passes 65,536 and triggers the size
            // error. A null stream yields an empty string.
            do {
                val count = it.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            } while (output.size() <= MAX_BODY_BYTES)
            output.toByteArray()
        } ?: ByteArray(0)
        if (bytes.size > MAX_BODY_BYTES) throw IOException("授权服务返回内容过大")
        return bytes.toString(Charsets.UTF_8)
    }

    private fun failureFor(status: Int, result: String, sentToken: String?): BillingApiException {
        // Error bodies may not be JSON or may lack fields; runCatching turns those cases into
        // null, so the generic message is used instead.
        val error = runCatching { json.parseToJsonElement(result).jsonObject }.getOrNull()
        val message = runCatching { error?.get("message")?.jsonPrimitive?.content }.getOrNull()
        val code = runCatching { error?.get("code")?.jsonPrimitive?.content }.getOrNull()
        // Clearing is tried only when this request sent a token, and a failure to clear is ignored
        // so the API error is still returned.
        if (BillingSessionFailure.shouldClearSession(code) && sentToken != null) runCatching { sessionStore.clearIfToken(sentToken) }
        return BillingApiException(status, code, message?.take(160) ?: "授权服务暂不可用，请稍后重试")
    }

    private fun authorizeClaim(connection: HttpURLConnection, action: String): String? {
        if (action != "claim-trial") return null
        val access = sessionStore.load(baseUrl)?.accessToken ?: return null
        connection.setRequestProperty("Authorization", "Bearer $access")
        return access
    }

    private suspend fun request(action: String, body: String?): String = withContext(Dispatchers.IO) {
        verifyEndpoint()
        val connection = URI("$baseUrl/billing/$action").toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed, so a 3xx response is handled as an error status.
            connection.instanceFollowRedirects = false
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Accept", "application/json")
            // The Authorization header must be set before the output stream is opened, because
            // HttpURLConnection rejects request properties once connected.
            val sentAccess = authorizeClaim(connection, action)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Success bodies come from inputStream and error bodies from errorStream, which may be
            // null.
            val result = readBody(if (status in 200..299) connection.inputStream else connection.errorStream)
            if (status !in 200..299) throw failureFor(status, result, sentAccess)
            result
        } catch (error: IOException) {
            // Network IOExceptions are rewrapped with a localized message, keeping the original as
            // the cause.
            throw localizedBillingFailure(error)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_BODY_BYTES = 64 * 1024
    }
}

/**
 * Returns null for IOException types without a specific message, so callers keep the original
 * exception.
 */
fun billingConnectionMessage(failure: IOException): String? =
    when (failure) {
        is ConnectException -> "无法连接权益服务，请确认服务已启动并连接后重试"
        is UnknownHostException -> "无法找到权益服务，请检查网络和服务地址"
        is SocketTimeoutException -> "权益服务响应超时，请稍后重试"
        is SSLException -> "权益服务安全连接失败，请检查服务证书"
        else -> null
    }

internal fun localizedBillingFailure(failure: IOException): IOException =
    billingConnectionMessage(failure)?.let { IOException(it, failure) } ?: failure
