package dev.brinotec.kestrel.core.cloud

import java.io.InputStream
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json

internal fun readStream(inputStream: InputStream?): String =
    inputStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()

internal fun CloudHttpResponse.toApiException(json: Json): CloudApiException {
    val error = body.toErrorResponse(json)
    return CloudApiException(
        statusCode = statusCode,
        code = error?.code,
        message = error?.message ?: body.ifBlank { "Cloud request failed" }
    )
}

private fun String.toErrorResponse(json: Json): ErrorResponse? {
    if (isBlank()) return null
    return runCatching { json.decodeFromString<ErrorResponse>(this) }.getOrNull()
}

/**
 * Talks JSON to the cloud service. The base URL is read through [apiBaseUrlLoader] on every
 * request, so a saved change applies to the next one.
 */
class CloudApiClient internal constructor(private val apiBaseUrlLoader: suspend () -> String) {
    internal val json = Json { ignoreUnknownKeys = true }

    /** The configured base URL without surrounding blanks or trailing slashes. */
    internal suspend fun normalizedBaseUrl(): String = apiBaseUrlLoader().trim().trimEnd('/')

    /** Sends [body] and decodes a 2xx answer as [T]; any other status throws [CloudApiException]. */
    internal suspend inline fun <reified T> send(
        method: String,
        path: String,
        body: String? = null,
        accessToken: String? = null,
    ): T {
        // The base URL is read before rawRequest moves to the IO dispatcher.
        val response = rawRequest(normalizedBaseUrl(), path, body, method, accessToken)
        if (response.statusCode !in SUCCESS_STATUS_CODE_RANGE) throw response.toApiException(json)
        return json.decodeFromString(response.body)
    }

    companion object {
        internal val SUCCESS_STATUS_CODE_RANGE = 200..299
    }
}
