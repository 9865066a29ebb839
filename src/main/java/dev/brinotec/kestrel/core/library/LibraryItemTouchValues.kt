/*
 * Immutable pair of Long timestamps, lastUsedAt and updatedAt, with no behaviour of its own.
 */
package dev.brinotec.kestrel.core.library

data class LibraryItemTouchValues(
    val lastUsedAt: Long,
    val updatedAt: Long,
)
