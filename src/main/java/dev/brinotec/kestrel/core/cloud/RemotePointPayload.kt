package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * A coordinate serialized as plain latitude/longitude keys.
 */
@Serializable
data class RemotePointPayload(
    val latitude: Double,
    val longitude: Double,
)
