/*
 * Serializable wrapper that nests one coordinate under a point key.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RemoteSetPointPayload(
    val point: RemotePointPayload,
)
