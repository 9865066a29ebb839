package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/** Map camera position. */
@Serializable
data class CameraSnapshot(
    val lat: Double,
    val lng: Double,
    val zoom: Double,
)
