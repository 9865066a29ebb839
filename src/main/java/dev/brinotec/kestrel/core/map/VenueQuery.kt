/*
 * Immutable value pairing a container string with a venue string, compared by both fields.
 */
package dev.brinotec.kestrel.core.map

data class VenueQuery(
    val container: String,
    val venue: String,
)
