/*
 * Pairs a running track with a center point and its length in meters.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack

internal data class MeasuredTrack(
    val track: RunningTrack,
    val center: LatLng,
    val lengthMeters: Double
)
