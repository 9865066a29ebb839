/*
 * Holds the four edges of a latitude/longitude box, named by compass side.
 */
package dev.brinotec.kestrel.core.map

data class PlaceBox(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double
)
