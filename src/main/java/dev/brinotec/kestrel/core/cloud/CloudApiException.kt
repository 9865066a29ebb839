/*
 * Carries the HTTP status and optional service error code of a failed cloud call.
 */
package dev.brinotec.kestrel.core.cloud

class CloudApiException(
    val statusCode: Int,
    val code: String? = null,
    override val message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
