/** Stand-in for the MapLibre Android SDK's geometry and style classes (see org.maplibre.android.maps.MapView). */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
