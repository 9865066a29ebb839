package dev.brinotec.kestrel.core.data

import kotlinx.serialization.Serializable

/** Where the track search looks up places (Nominatim) and map data (the OSM map API). */
@Serializable
data class MapLinkSettings(
    val searchBaseUrl: String = "https://nominatim.openstreetmap.org",
    val mapDataBaseUrl: String = "https://api.openstreetmap.org",
)
