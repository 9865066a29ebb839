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
