package dev.brinotec.kestrel.core.location

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/** A point on the earth, in degrees. */
@Serializable
data class LatLng(val lat: Double, val lng: Double)

private const val EARTH_RADIUS_METERS = 6_371_000.0

/** Great-circle distance between two points, in meters. */
fun haversineMeters(a: LatLng, b: LatLng): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

/** The point reached from [start] after [meters] along the initial [bearingDeg] (0 = north). */
fun destinationPoint(start: LatLng, bearingDeg: Double, meters: Double): LatLng {
    val d = meters / EARTH_RADIUS_METERS
    val bearing = Math.toRadians(bearingDeg)
    val lat1 = Math.toRadians(start.lat)
    val lng1 = Math.toRadians(start.lng)
    val lat2 = asin(sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(bearing))
    val lng2 = lng1 + atan2(sin(bearing) * sin(d) * cos(lat1), cos(d) - sin(lat1) * sin(lat2))
    return LatLng(Math.toDegrees(lat2), (Math.toDegrees(lng2) + 540.0) % 360.0 - 180.0)
}

/** Initial bearing from [a] to [b], in degrees 0..360. */
fun bearingDegrees(a: LatLng, b: LatLng): Double {
    val lat1 = Math.toRadians(a.lat)
    val lat2 = Math.toRadians(b.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val y = sin(dLng) * cos(lat2)
    val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}
