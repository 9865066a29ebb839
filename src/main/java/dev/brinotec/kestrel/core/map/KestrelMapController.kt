/*
 * Holds the attached MapLibre map and animates single zoom steps on it; both zoom calls do nothing
 * until a map has been set.
 */
package dev.brinotec.kestrel.core.map

import androidx.compose.runtime.mutableStateOf
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

class KestrelMapController {
    /**
     * Kept in Compose state, so composables that read map or isReady recompose when a map is
     * attached or cleared.
     */
    private val mapState = mutableStateOf<MapLibreMap?>(null)
    internal var map: MapLibreMap?
        get() = mapState.value
        set(value) { mapState.value = value }

    val isReady: Boolean get() = map != null

    fun zoomIn() {
        map?.animateCamera(CameraUpdateFactory.zoomIn())
    }

    fun zoomOut() {
        map?.animateCamera(CameraUpdateFactory.zoomOut())
    }
}
