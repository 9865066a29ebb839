/*
 * A pending favorite is either one point or a route with waypoints, speed and mode; being sealed,
 * it has only these two cases.
 */
package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.MovementEngine

internal sealed interface PendingFavorite {
    data class Point(val target: LatLng) : PendingFavorite

    data class Route(
        val waypoints: List<LatLng>,
        val speedKmh: Double,
        val mode: MovementEngine.Mode,
    ) : PendingFavorite
}
