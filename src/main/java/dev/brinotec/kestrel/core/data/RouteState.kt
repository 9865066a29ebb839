package dev.brinotec.kestrel.core.data

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.PaceSection
import kotlinx.serialization.Serializable

/** A fixed point being written, as [MockState] stores it. */
@Serializable
data class SinglePointState(val target: LatLng)

/**
 * A running route as [MockState] stores it, enough to resume it after the process restarts.
 * [mode] is the movement mode's enum name.
 */
@Serializable
data class RouteState(
    val waypoints: List<LatLng>,
    val speedKmh: Double,
    val mode: String,
    val paceSections: List<PaceSection> = emptyList(),
    val progressMeters: Double = 0.0,
    val paused: Boolean = false,
)
