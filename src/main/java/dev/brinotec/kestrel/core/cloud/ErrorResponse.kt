package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * The body of a failed cloud request; either field may be absent.
 */
@Serializable
data class ErrorResponse(
    val code: String? = null,
    val message: String? = null,
)
