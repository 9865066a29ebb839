/*
 * Internal holder pairing an HTTP response's body text with its status code.
 */
package dev.brinotec.kestrel.core.cloud

internal data class CloudHttpResponse(
    val body: String,
    val statusCode: Int,
)
