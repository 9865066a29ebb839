package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * 远程下发的路线详情。
 */
@Serializable
data class RemoteStartRoutePayload(
    val waypoints: List<RemotePointPayload> = emptyList(),
    val speedKmh: Double,
    val mode: CloudRouteMode,
)
