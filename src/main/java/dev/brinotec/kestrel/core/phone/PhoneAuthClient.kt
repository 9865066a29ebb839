package dev.brinotec.kestrel.core.phone

import android.content.Context
import dev.brinotec.kestrel.BuildConfig
import dev.brinotec.kestrel.R
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PhoneAuthClient(context: Context) {
    val baseUrl = context.getString(R.string.billing_api_base_url).trim().trimEnd('/')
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
        return PhoneSession(baseUrl, response.accessToken, response.expiresAt, response.account)
    }

    suspend fun refresh(session: PhoneSession): PhoneSession {
        // The token is only sent to the server that issued it.
        require(session.apiBaseUrl == baseUrl)
        val response = json.decodeFromString<PhoneAccountResponse>(
            request("me", token = session.accessToken),
        )
        return session.copy(expiresAt = response.expiresAt, account = response.account)
    }

    suspend fun logout(session: PhoneSession) {
        require(session.apiBaseUrl == baseUrl)
        try {
            request("logout", "{}", session.accessToken)
        } catch (error: PhoneAuthException) {
            // A rejected token means the server no longer holds the session, so logout counts as
            // done. Every other failure still reaches the caller.
            if (error.errorCode != "invalid_token") throw error
        }
    }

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
        // The path is added by string concatenation, so a query or fragment in the base URL would
        // swallow it. User info would also travel with every request.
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
            // A 3xx is not followed, so the bearer token is never resent elsewhere. It is handled
            // as an error like any other non-2xx code.
            connection.instanceFollowRedirects = false
            // Logout passes "{}" so that it is sent as a POST.
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream -> stream.write(it.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The error stream can be null. The error parser then receives an empty string.
            val response = stream?.use(::readPhoneResponse).orEmpty()
            if (code !in 200..299) {
                throw parsePhoneAuthError(code, response, connection.getHeaderField("Retry-After"))
            }
            response
        } finally {
            connection.disconnect()
        }
    }
}
