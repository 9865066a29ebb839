/*
 * Serializable poll reply; a missing commands field decodes as empty, serverTime is required.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCommandsPollResponse(
    val commands: List<RemoteCommandPayload> = emptyList(),
    val serverTime: String,
)
