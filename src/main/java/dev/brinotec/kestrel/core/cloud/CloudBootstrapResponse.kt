/*
 * Serializable bootstrap payload whose places, routes and library items default to empty lists
 * when absent, while syncCursor and serverTime are required.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudBootstrapResponse(
    val places: List<CloudPlacePayload> = emptyList(),
    val routes: List<CloudRoutePayload> = emptyList(),
    val libraryItems: List<CloudLibraryItemPayload> = emptyList(),
    val syncCursor: String,
    val serverTime: String,
)
