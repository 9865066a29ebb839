package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/** Serialised mock mode and its payload. */
@Serializable
data class MockState(
    val mode: Mode,
    val single: SinglePointState? = null,
    val route: RouteState? = null,
) {
    /**
     * Constants are stored by name, so renaming one makes saved state fail to decode.
     */
    enum class Mode { Idle, Single, Route }
}
