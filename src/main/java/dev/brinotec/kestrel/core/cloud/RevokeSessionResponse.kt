/*
 * Kotlinx serialization model wrapping one RevokedSessionPayload, encoded under the key session.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RevokeSessionResponse(
    val session: RevokedSessionPayload,
)
