/*
 * Search result holding a place's name, address and location, plus an optional category, type and
 * bounding box.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.LatLng

data class SearchPlace(
    val name: String,
    val address: String,
    val point: LatLng,
    val category: String? = null,
    val type: String? = null,
    val bbox: PlaceBox? = null
)
