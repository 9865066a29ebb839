/*
 * Serializable session id and revokedAt pair; both are required when decoding, and revokedAt stays
 * unparsed text.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RevokedSessionPayload(
    val id: String,
    val revokedAt: String,
)
