package dev.brinotec.kestrel.core.location

/** The reason a route request can't run, or null when [waypoints] and [speedKmh] are usable. */
fun validateRouteRequest(waypoints: List<LatLng>, speedKmh: Double): String? = when {
    waypoints.size < 2 -> "路线至少需要两个点"
    waypoints.any { it.lat !in -90.0..90.0 || it.lng !in -180.0..180.0 } -> "路线坐标无效"
    waypoints.zipWithNext().sumOf { (from, to) -> haversineMeters(from, to) } <= 0.0 -> "路线长度为零"
    !(speedKmh > 0.0) || speedKmh.isInfinite() -> "速度必须大于 0"
    else -> null
}

/**
 * Moves along [points] at [speedMps], scaled by the factor of the [PaceSection] the distance
 * covered lies in (1 past the last section); [mode] says what follows the last point.
 */
class MovementEngine(
    val points: List<LatLng>,
    var speedMps: Double,
    var mode: Mode,
    paceSections: List<PaceSection>?,
) {
    /** What happens at the end of the waypoints; stored by name. */
    enum class Mode {
        /** Stop at the last point. */
        Once,

        /** Go on from the last point to the first and round again. */
        Loop,

        /** Turn at either end and go back. */
        RoundTrip;

        fun label(): String = when (this) {
            Once -> "单次"
            Loop -> "循环"
            RoundTrip -> "往返"
        }
    }

    val paceSections: List<PaceSection> = paceSections.orEmpty()

    /** Distance covered since the start, in meters; laps and returns count in full. */
    var traveledMeters = 0.0

    var paused = false
        private set

    /** Only a [Mode.Once] run finishes, at the last point. */
    val finished: Boolean get() = mode == Mode.Once && traveledMeters >= length(points)

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun update(update: RouteSettingsUpdate) {
        update.speedKmh?.let { speedMps = it / 3.6 }
        update.mode?.let { mode = it }
    }

    /** Moves on by [seconds] of running, section by section, unless paused or finished. */
    fun advance(seconds: Double) {
        var left = seconds
        while (left > 0 && !paused && !finished) {
            val section = paceSections.firstOrNull { traveledMeters < it.endMeters }
            val speed = speedMps * (section?.speedFactor ?: 1.0)
            val target = minOf(
                section?.endMeters ?: Double.MAX_VALUE,
                if (mode == Mode.Once) length(points) else Double.MAX_VALUE,
            )
            val reached = traveledMeters + speed * left
            if (reached < target) {
                traveledMeters = reached
                return
            }
            left -= (target - traveledMeters) / speed
            traveledMeters = target
        }
    }

    /** Where the run is now, heading the way it moves, at 0 m/s while paused or finished. */
    fun sample(): MockSample {
        val path = if (mode == Mode.Loop && points.first() != points.last()) points + points.first() else points
        val pathLength = length(path)
        var distance = when (mode) {
            Mode.Once -> minOf(traveledMeters, pathLength)
            Mode.Loop -> traveledMeters % pathLength
            Mode.RoundTrip -> traveledMeters % (2 * pathLength)
        }
        val back = distance > pathLength
        if (back) distance = 2 * pathLength - distance
        val speed = if (paused || finished) 0.0 else
            speedMps * (paceSections.firstOrNull { traveledMeters < it.endMeters }?.speedFactor ?: 1.0)
        var start = 0.0
        val legs = path.zipWithNext()
        for ((index, leg) in legs.withIndex()) {
            val (from, to) = leg
            val legLength = haversineMeters(from, to)
            if (distance <= start + legLength || index == legs.lastIndex) {
                val bearing = bearingDegrees(from, to)
                return MockSample(
                    point = destinationPoint(from, bearing, distance - start),
                    speedMps = speed,
                    bearingDeg = if (back) bearingDegrees(to, from) else bearing,
                )
            }
            start += legLength
        }
        error("unreachable: a route has at least one leg")
    }

    private fun length(path: List<LatLng>) = path.zipWithNext().sumOf { (from, to) -> haversineMeters(from, to) }
}
