/*
 * Serializable enum of the two cloud library item kinds, places and routes.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
enum class CloudLibraryItemKind {
    PLACE,
    ROUTE,
}
