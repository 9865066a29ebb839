/*
 * Serializable named track whose length and center are recomputed from its points on every read.
 */
package dev.brinotec.kestrel.core.location

import kotlinx.serialization.Serializable

@Serializable
data class RunningTrack(val id: Long, val name: String, val points: List<LatLng>) {
    val lengthMeters: Double
        get() = points.zipWithNext().sumOf { (from, to) -> haversineMeters(from, to) }

    /**
     * Plain mean of the coordinates; an empty track yields NaN for both.
     */
    val center: LatLng
        get() = LatLng(
            points.map { it.lat }.average(),
            points.map { it.lng }.average(),
        )
}
