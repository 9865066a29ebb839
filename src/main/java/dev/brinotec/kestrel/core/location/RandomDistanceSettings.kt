/*
 * Holds a distance in meters with a percentage spread, validates both on construction, and picks a
 * whole-meter target that repeats for the same seed.
 */
package dev.brinotec.kestrel.core.location

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.random.Random
import kotlinx.serialization.Serializable

@Serializable
data class RandomDistanceSettings(
    val requestedMeters: Double,
    val variationPercent: Double,
) {
    init {
        require(requestedMeters.isFinite() && requestedMeters in 100.0..20_000.0) {
            "目标距离须在 0.1 至 20 公里之间"
        }
        require(variationPercent.isFinite() && variationPercent in 0.0..5.0) {
            "距离浮动须在 0% 至 5% 之间"
        }
    }

    /**
     * Both bounds are clamped to the 100 to 20,000 meter range that init enforces; for example,
     * 1000 m at 2% gives 980 to 1020.
     */
    val minimumMeters: Double
        get() = (requestedMeters * (1.0 - variationPercent / 100.0))
            .coerceAtLeast(100.0)

    val maximumMeters: Double
        get() = (requestedMeters * (1.0 + variationPercent / 100.0))
            .coerceAtMost(20_000.0)

    fun targetMeters(seed: Int): Double {
        val minimum = ceil(minimumMeters).toInt()
        val maximum = floor(maximumMeters).toInt()
        // With no whole meter between the bounds, as at 100.4 m and 0.1%, ceil gives 101 and floor
        // gives 100, so the unrounded requested value is returned.
        if (variationPercent == 0.0 || minimum > maximum) return requestedMeters

        // Fixed salt mixed into the seed so the same seed always yields the same whole-meter target
        return Random(0x445354 xor seed)
            .nextInt(minimum, maximum + 1)
            .toDouble()
    }
}
