/*
 * Serializable startup setting: a mode, Last by default, and an optional library item id.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

@Serializable
data class StartupPreference(
    val mode: Mode = Mode.Last,
    val libraryItemId: String? = null
) {
    enum class Mode {
        Last,
        Current,
        Favorite
    }
}
