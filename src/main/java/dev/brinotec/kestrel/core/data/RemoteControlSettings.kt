/*
 * Holds remote-control configuration as an immutable serializable value, defaulting to disabled,
 * unregistered and with no pending acknowledgements.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes, taking that field's
 * default.
 */
@Serializable
data class RemoteControlSettings(
    val enabled: Boolean = false,
    val clientDeviceId: String? = null,
    val serverDeviceId: String? = null,
    val deviceName: String? = null,
    val registeredUserId: String? = null,
    val registeredSessionId: String? = null,
    val pendingAcks: List<RemoteControlPendingAck> = emptyList(),
)
