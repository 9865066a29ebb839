/*
 * Holds one serializable run plan: a track, its path points and distance, a base speed with pace
 * sections, a variation percentage and a seed.
 */
package dev.brinotec.kestrel.core.location

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so kotlinx.serialization treats them as optional and still
 * decodes input that omits them.
 */
@Serializable
data class TrackRunPlan(
    val track: RunningTrack,
    val points: List<LatLng>,
    val distanceMeters: Double,
    val baseSpeedKmh: Double,
    val paceSections: List<PaceSection>,
    val variationPercent: Int,
    val seed: Int,
    val candidateTracks: List<RunningTrack>? = null,
    val searchCenter: LatLng? = null,
    val targetLaps: Int? = null,
    val randomPaceSettings: RandomPaceSettings? = null,
    val randomDistanceSettings: RandomDistanceSettings? = null
)
