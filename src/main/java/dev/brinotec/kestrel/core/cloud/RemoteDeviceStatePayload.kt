/*
 * Serializable device status that pairs a timestamp, kept as a plain string, with a playback
 * state.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RemoteDeviceStatePayload(
    val lastReportedAt: String,
    val playbackState: RemotePlaybackState,
)
