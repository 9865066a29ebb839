/*
 * Immutable record joining a LibraryItem with its name, kind and optional place, route, revision
 * and waypoints; waypoints defaults to an empty list.
 */
package dev.brinotec.kestrel.core.library

data class LibraryItemWithContent(
    val item: LibraryItem,
    val name: String,
    val kind: LibraryItemKind,
    val place: Place? = null,
    val route: Route? = null,
    val currentRevision: RouteRevision? = null,
    val waypoints: List<Waypoint> = emptyList(),
)
