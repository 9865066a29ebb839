package dev.brinotec.kestrel.feature.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.brinotec.kestrel.core.location.RandomPaceSettings
import dev.brinotec.kestrel.core.location.parsePaceSeconds

internal class RandomPaceEditorState {
    var fastest by mutableStateOf("5:30")
    var slowest by mutableStateOf("6:30")
    var minimumInterval by mutableStateOf("3")
    var maximumInterval by mutableStateOf("8")
    val settings: RandomPaceSettings?
        get() {
            val fast = parsePaceSeconds(fastest) ?: return null
            val slow = parsePaceSeconds(slowest) ?: return null
            val min = minimumInterval.toIntOrNull() ?: return null
            val max = maximumInterval.toIntOrNull() ?: return null
            // runCatching turns any exception from the constructor into null instead of a crash.
            return runCatching { RandomPaceSettings(fast, slow, min, max) }.getOrNull()
        }
}
