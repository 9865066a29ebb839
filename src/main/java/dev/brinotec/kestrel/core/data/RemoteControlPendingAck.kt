package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/**
 * Pending acknowledgement for a remote-control command.
 */
@Serializable
data class RemoteControlPendingAck(
    val deviceId: String,
    val commandId: String,
    val clientDeviceId: String,
    val sessionId: String,
    val status: String,
    val userId: String? = null,
    val errorMessage: String? = null,
)
