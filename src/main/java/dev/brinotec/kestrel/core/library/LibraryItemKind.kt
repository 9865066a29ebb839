/*
 * Enumeration with two values, separating place entries from route entries.
 */
package dev.brinotec.kestrel.core.library

enum class LibraryItemKind {
    Place,
    Route,
}
