/*
 * Serializable holder for the favorites ordering choice, which defaults to Manual.
 */
package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesSortMode(val mode: Mode = Mode.Manual) {
    enum class Mode {
        Manual,
        Recent,
        Alphabetical,
    }
}
