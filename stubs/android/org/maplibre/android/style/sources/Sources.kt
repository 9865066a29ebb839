/** Stand-in for the MapLibre Android SDK's sources (see org.maplibre.android.maps.MapView). */
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

abstract class Source(val id: String)

/** Holds the last GeoJSON set on it. */
class GeoJsonSource(id: String) : Source(id) {
    var geoJson: String? = null
        private set

    fun setGeoJson(features: FeatureCollection) { geoJson = features.toJson() }
}
