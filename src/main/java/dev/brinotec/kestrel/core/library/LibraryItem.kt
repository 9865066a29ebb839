/*
 * Immutable record of a library entry with optional remote, place and route ids and Long
 * timestamps, and no behaviour of its own.
 */
package dev.brinotec.kestrel.core.library

data class LibraryItem(
    val id: String,
    val remoteId: String? = null,
    val kind: LibraryItemKind,
    val placeId: String? = null,
    val routeId: String? = null,
    val sortOrder: Int,
    val lastUsedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
