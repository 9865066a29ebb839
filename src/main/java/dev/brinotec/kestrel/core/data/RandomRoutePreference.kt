package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/** The random-route parameters last used, offered again next time. */
@Serializable
data class RandomRoutePreference(
    val pointCount: Int = 8,
    val spacingMeters: Double = 200.0,
)
