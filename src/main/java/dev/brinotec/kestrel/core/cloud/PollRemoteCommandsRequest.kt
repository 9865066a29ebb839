/*
 * Serializable request body whose single field is the client device identifier.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class PollRemoteCommandsRequest(
    val clientDeviceId: String,
)
