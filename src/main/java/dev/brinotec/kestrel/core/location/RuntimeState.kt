package dev.brinotec.kestrel.core.location

/** What [LocationService] is writing now. */
sealed interface RuntimeState {
    /** Nothing is written. */
    data object Idle : RuntimeState

    /** A fixed point; [end] tells how the route that left the device here ended, null after a plain point. */
    data class Single(val point: LatLng, val end: RouteEndState? = null) : RuntimeState

    /** A route run, at [position] after [traveledMeters]; [paused] while it holds still. */
    data class Route(
        val waypoints: List<LatLng>,
        val position: LatLng,
        val traveledMeters: Double,
        val speedKmh: Double,
        val mode: MovementEngine.Mode,
        val paused: Boolean,
    ) : RuntimeState
}
