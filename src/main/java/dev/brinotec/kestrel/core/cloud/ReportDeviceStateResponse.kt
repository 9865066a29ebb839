/*
 * Kotlinx serialization model wrapping one RemoteDeviceStatePayload, encoded under the key state.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class ReportDeviceStateResponse(
    val state: RemoteDeviceStatePayload,
)
