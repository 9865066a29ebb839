/*
 * Serializable acknowledgement of a remote command: device id, status, optional error text.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class AckRemoteCommandRequest(
    val clientDeviceId: String,
    val status: RemoteCommandStatus,
    val errorMessage: String? = null,
)
