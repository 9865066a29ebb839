package dev.brinotec.kestrel.core.library

/** A point of a route revision; speed and pause, when set, override the route's. */
data class Waypoint(
    val id: String,
    val sequence: Int,
    val lat: Double,
    val lng: Double,
    val speedKmh: Double? = null,
    val pauseSeconds: Double? = null,
)
