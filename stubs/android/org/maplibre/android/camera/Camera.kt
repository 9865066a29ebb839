/** Stand-in for the MapLibre Android SDK's camera classes (see org.maplibre.android.maps.MapView). */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Keeps only target and zoom, while MapLibre's CameraPosition also carries bearing, tilt and
 * padding.
 */
class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    private const val MAX_ZOOM = 25.5

    @JvmStatic
    fun zoomIn(): CameraUpdate = zoomBy(1.0)

    @JvmStatic
    fun zoomOut(): CameraUpdate = zoomBy(-1.0)

    @JvmStatic
    fun zoomBy(amount: Double): CameraUpdate = CameraUpdate {
        CameraPosition(it.cameraPosition.target, (it.cameraPosition.zoom + amount).coerceIn(0.0, MAX_ZOOM))
    }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double): CameraUpdate = CameraUpdate { CameraPosition(target, zoom) }
}
