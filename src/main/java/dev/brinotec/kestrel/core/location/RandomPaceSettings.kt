/*
 * Generates a seeded random walk of running paces between a fastest and slowest
 * seconds-per-kilometre and turns it into PaceSection entries ordered by distance. Each entry
 * holds a speed multiplier relative to baseSpeedKmh. A given seed and distance always produce the
 * same sections. Top-level helpers convert between seconds per km, km/h and "m:ss" text.
 */
package dev.brinotec.kestrel.core.location

import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.serialization.Serializable

@Serializable
data class RandomPaceSettings(
    val fastestSecondsPerKm: Int,
    val slowestSecondsPerKm: Int,
    val minimumChangeSeconds: Int,
    val maximumChangeSeconds: Int,
) {
    init {
        require(
            fastestSecondsPerKm in 180..1200 &&
                slowestSecondsPerKm in 180..1200 &&
                fastestSecondsPerKm <= slowestSecondsPerKm,
        ) { "配速须在每公里 3 至 20 分钟之间，最快不能慢于最慢" }
        require(
            minimumChangeSeconds in 3..300 &&
                maximumChangeSeconds in 3..300 &&
                minimumChangeSeconds <= maximumChangeSeconds,
        ) { "换速间隔须在 3 至 300 秒之间，最短不能大于最长" }
    }

    /**
     * Averages the two bounds' speeds, not the paces; e.g. 300 and 420 s/km give (12 + 8.571)/2 ≈
     * 10.29 km/h.
     */
    val baseSpeedKmh: Double
        get() = (3600.0 / fastestSecondsPerKm + 3600.0 / slowestSecondsPerKm) / 2.0

    fun sections(distanceMeters: Double, seed: Int): List<PaceSection> {
        require(distanceMeters.isFinite() && distanceMeters in 100.0..20_000.0)
        val random = Random(seed)
        return buildList {
            var distance = 0.0
            // Starts at a quarter of the range, which is where nextPace centres the walk when
            // progress is zero.
            var paceSeconds = fastestSecondsPerKm + (slowestSecondsPerKm - fastestSecondsPerKm) / 4
            while (distance < distanceMeters) {
                // Caps the plan at 5,000 sections; e.g. 20 km at 1200 s/km with 3-second changes
                // would need about 8,000.
                require(size < 5_000) { "配速计划过长，请增加换速间隔或减少距离" }
                paceSeconds = nextPace(paceSeconds, distance / distanceMeters, random)
                val segmentSeconds = random.nextInt(minimumChangeSeconds, maximumChangeSeconds + 1)
                val metersPerSecond = 1_000.0 / paceSeconds
                // Each section records its end distance, clamped so the last one ends exactly at
                // the target.
                distance = minOf(distanceMeters, distance + segmentSeconds * metersPerSecond)
                // Stores a multiplier; e.g. 360 s/km is 10 km/h, about 0.97 of a 10.29 km/h base.
                add(PaceSection(distance, 3.6 * metersPerSecond / baseSpeedKmh))
            }
        }
    }

    // Random walk that drifts from a quarter of the range towards three quarters as progress grows.
    private fun nextPace(previous: Int, progress: Double, random: Random): Int {
        if (fastestSecondsPerKm == slowestSecondsPerKm) return fastestSecondsPerKm
        val center = fastestSecondsPerKm + (slowestSecondsPerKm - fastestSecondsPerKm) * (0.25 + 0.5 * progress)
        // Below the centre, meaning faster than it, the pace slows with probability 0.7; otherwise
        // with probability 0.3.
        val slowerProbability = if (previous < center) 0.7 else 0.3
        // The pace always slows at the fastest bound and always speeds up at the slowest, so the
        // walk never sticks at a bound.
        val increase = previous <= fastestSecondsPerKm ||
            (previous < slowestSecondsPerKm && random.nextDouble() < slowerProbability)
        val change = random.nextInt(2, 7)
        return (previous + if (increase) change else -change)
            .coerceIn(fastestSecondsPerKm, slowestSecondsPerKm)
    }
}

fun formatPaceSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * Inverts km/h to seconds per km; e.g. 12 km/h gives 300 and "5:00".
 */
fun formatPaceKmh(speedKmh: Double): String = formatPaceSeconds((3_600.0 / speedKmh).roundToInt())

fun parsePaceSeconds(text: String): Int? {
    // Accepts an ASCII or full-width colon; "5:30" yields 330, while minutes over 20 or seconds
    // over 59 yield null.
    val parts = text.trim().split(':', '：')
    val minutes = parts.getOrNull(0)?.toIntOrNull()
    val seconds = parts.getOrNull(1)?.toIntOrNull()
    if (parts.size != 2 || minutes == null || seconds == null || seconds !in 0..59 || minutes !in 0..20) return null
    return minutes * 60 + seconds
}
