package dev.brinotec.kestrel.feature.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.brinotec.kestrel.core.location.RandomDistanceSettings

internal class RandomDistanceEditorState {
    var kilometers: String by mutableStateOf("5")
    var variation: String by mutableStateOf("2.5")

    /**
     * Null when either field fails to parse or RandomDistanceSettings throws. With the defaults,
     * averageMeters is 5000.0 and variationPercent is 2.5.
     */
    val settings: RandomDistanceSettings?
        get() {
            // Surrounding spaces are ignored.
            val distanceKm = kilometers.trim().toDoubleOrNull() ?: return null
            val variationPercent = variation.trim().toDoubleOrNull() ?: return null
            return runCatching {
                RandomDistanceSettings(
                    averageMeters = distanceKm * 1000.0,
                    variationPercent = variationPercent,
                )
            }.getOrNull()
        }
}
