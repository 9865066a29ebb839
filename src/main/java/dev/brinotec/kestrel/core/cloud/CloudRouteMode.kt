package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.location.MovementEngine
import kotlinx.serialization.Serializable

/**
 * A route's end behaviour on the wire, serialized by name; [mode] is the engine's.
 */
@Serializable
enum class CloudRouteMode(val mode: MovementEngine.Mode) {
    ONCE(MovementEngine.Mode.Once),
    LOOP(MovementEngine.Mode.Loop),
    ROUND_TRIP(MovementEngine.Mode.RoundTrip),
}
