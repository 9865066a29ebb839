/*
 * Performs one blocking HTTP exchange on the IO dispatcher and returns the raw body with its
 * status, leaving status checks and JSON decoding to the caller.
 */
package dev.brinotec.kestrel.core.cloud

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CloudApiClient.rawRequest(
    apiBaseUrl: String?,
    path: String,
    body: String?,
    method: String,
    accessToken: String?
): CloudHttpResponse = withContext(Dispatchers.IO) {
    // A null base URL falls back to the configured one; path is appended verbatim, so it needs its
    // own leading slash.
    val url = URL("${apiBaseUrl ?: normalizedBaseUrl()}$path")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = method
        // Connecting or reading past 15 seconds throws a timeout exception rather than returning a
        // response.
        connectTimeout = 15_000
        readTimeout = 15_000
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        if (accessToken != null) {
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        doInput = true
    }
    try {
        if (body != null) {
            // Output is enabled only when a body exists, so bodiless requests send no payload.
            connection.doOutput = true
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }
        }
        // Reading the status sends the request and blocks until the server answers.
        val statusCode = connection.responseCode
        // Error responses carry their body on the error stream
        val stream = if (statusCode in CloudApiClient.SUCCESS_STATUS_CODE_RANGE) {
            connection.inputStream
        } else {
            // This can be null when there is no error body; readStream then yields an empty
            // string.
            connection.errorStream
        }
        CloudHttpResponse(readStream(stream), statusCode)
    } finally {
        // Runs even when writing or reading throws, so the connection is always released.
        connection.disconnect()
    }
}
