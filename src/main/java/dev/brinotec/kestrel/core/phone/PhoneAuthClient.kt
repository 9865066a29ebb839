/*
 * Runs the phone-number SMS login flow against a JSON HTTP service: sendCode asks for a challenge,
 * and login trades the challenge id and code for a PhoneSession that refresh and logout later use.
 * Every call passes through the private request helper. It checks the configured base URL,
 * performs the HTTP exchange on the IO dispatcher and returns the raw body for decoding. Non-2xx
 * responses become PhoneAuthException through parsePhoneAuthError. A session records the base URL
 * it was issued for, and refresh and logout refuse sessions from another base URL.
 */
package dev.brinotec.kestrel.core.phone

import android.content.Context
import dev.brinotec.kestrel.BuildConfig
import dev.brinotec.kestrel.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PhoneAuthClient(context: Context) {
    /**
     * Surrounding whitespace and trailing slashes are removed so that appending
     * "/phone-auth/<path>" never produces a doubled slash.
     */
    val baseUrl = context.getString(R.string.billing_api_base_url).trim().trimEnd('/')
    /**
     * Extra fields in server responses are ignored rather than failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun sendCode(phone: String): PhoneChallenge {
        val normalized = normalizePhoneNumber(phone)
            ?: throw IllegalArgumentException("请输入正确的中国大陆手机号")
        val response = request(
            path = "code",
            body = buildJsonObject { put("phone", normalized) }.toString(),
        )
        return json.decodeFromString(response)
    }

    suspend fun login(phone: String, challengeId: String, code: String): PhoneSession {
        val normalized = normalizePhoneNumber(phone)
            ?: throw IllegalArgumentException("请输入正确的中国大陆手机号")
        require(isValidSmsCode(code)) { "请输入 6 位短信验证码" }
        val body = buildJsonObject {
            put("phone", normalized)
            put("challengeId", challengeId)
            put("code", code)
        }.toString()
        val response = json.decodeFromString<PhoneLoginResponse>(request("login", body))
        // The session keeps this client's baseUrl so that refresh and logout can check they target
        // the same server.
        return PhoneSession(baseUrl, response.accessToken, response.expiresAt, response.account)
    }

    suspend fun refresh(session: PhoneSession): PhoneSession {
        // A session issued by a different base URL fails with IllegalArgumentException before its
        // token is sent anywhere.
        require(session.apiBaseUrl == baseUrl)
        val response = json.decodeFromString<PhoneAccountResponse>(
            request("me", token = session.accessToken),
        )
        // Only expiry and account change; the access token and base URL carry over unchanged.
        return session.copy(expiresAt = response.expiresAt, account = response.account)
    }

    suspend fun logout(session: PhoneSession) {
        require(session.apiBaseUrl == baseUrl)
        try {
            request("logout", "{}", session.accessToken)
        } catch (error: PhoneAuthException) {
            // An invalid_token reply means the server no longer accepts the token, so logout
            // counts as done; any other error propagates.
            if (error.errorCode != "invalid_token") throw error
        }
    }

    /**
     * Sends GET when body is null and POST otherwise, and returns the raw response body.
     */
    private suspend fun request(path: String, body: String? = null,
                                token: String? = null): String = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) {
            throw IllegalStateException("无法连接账号服务")
        }
        val serverUrl = URI(baseUrl)
        // Plain HTTP is accepted only for local hosts in debug builds.
        val loopbackDebugHost = BuildConfig.DEBUG &&
            serverUrl.scheme == "http" &&
            serverUrl.host in listOf("127.0.0.1", "localhost", "10.0.2.2")
        // Any scheme other than https is rejected unless it is the debug loopback case. User info,
        // query and fragment are rejected because the path is appended by string concatenation and
        // would otherwise land inside them.
        if ((serverUrl.scheme != "https" && !loopbackDebugHost) ||
            serverUrl.userInfo != null ||
            serverUrl.query != null ||
            serverUrl.fragment != null
        ) {
            throw IllegalStateException("账号服务地址配置无效")
        }
        val connection = (URI("$baseUrl/phone-auth/$path").toURL().openConnection()
            as HttpURLConnection)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // A redirect is not followed, so a 3xx status falls outside 200..299 and becomes a
            // PhoneAuthException.
            connection.instanceFollowRedirects = false
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream -> stream.write(it.toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream can be null, so the body then reads as an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use(InputStream::readPhoneResponse).orEmpty()
            if (code !in 200..299) {
                throw parsePhoneAuthError(code, response, connection.getHeaderField("Retry-After"))
            }
            response
        } finally {
            connection.disconnect()
        }
    }
}

// Reads the whole response body, rejecting anything larger than 16 KiB.
private fun InputStream.readPhoneResponse(): String {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    // Reading continues while at most 16384 bytes are held. With 16384 bytes buffered, one more
    // read runs: end of stream accepts exactly 16384 bytes, but any further byte throws.
    while (output.size() <= 16 * 1024) {
        val read = read(buffer)
        if (read < 0) {
            break
        }
        output.write(buffer, 0, read)
    }
    if (output.size() > 16 * 1024) {
        throw IOException("账号服务响应无效")
    }
    return output.toString(Charsets.UTF_8.name())
}

internal fun parsePhoneAuthError(status: Int, body: String, retryHeader: String?): PhoneAuthException {
    // A malformed or non-object body yields a null root, so code stays null and the message is
    // chosen by status.
    val root = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
    val code = runCatching { root?.get("code")?.jsonPrimitive?.contentOrNull }.getOrNull()
    // The body's retryAfterSeconds takes priority over the Retry-After header. The header counts
    // only when it parses as an integer.
    val retryAfter = runCatching { root?.get("retryAfterSeconds")?.jsonPrimitive?.intOrNull }
        .getOrNull()
        ?: retryHeader?.toIntOrNull()
    // An unknown or missing code maps to a rate-limit message for status 429 and a generic message
    // otherwise.
    val message = when (code) {
        "invalid_phone" -> "请输入正确的中国大陆手机号"
        "sms_unavailable" -> "短信服务暂时不可用，请稍后再试"
        "phone_login_disabled" -> "短信服务暂时不可用，请稍后再试"
        "code_cooldown" -> "验证码请求过于频繁，请稍后重试"
        "daily_send_limit" -> "今天获取验证码次数已达上限，请明天再试"
        "challenge_expired" -> "验证码已失效，请重新获取"
        "invalid_code" -> "验证码不正确，请重新输入"
        "sms_send_failed" -> "短信发送失败，请稍后重新获取"
        "invalid_token" -> "登录已失效，请重新登录"
        else -> if (status == 429) {
            "操作过于频繁，请稍后重试"
        } else {
            "账号服务暂时无法处理请求，请稍后重试"
        }
    }
    return PhoneAuthException(
        status = status,
        errorCode = code,
        retryAfterSeconds = retryAfter?.coerceIn(1, 86_400),
        message = message,
    )
}
