/**
 * Stand-in for the MapLibre Android SDK's map classes (the real SDK draws with native code that
 * cannot load here): a plain view holding a map whose camera, listeners and style are kept in
 * memory, with nothing drawn. Only the members the app calls.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: android.os.Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor() {
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    var cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).zoom(1.0).build()

    var style: Style? = null
        private set

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val loaded = Style(builder.uri)
        style = loaded
        callback?.onStyleLoaded(loaded)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }

    /** A tap at [point], as the touch handling of the real map reports it. */
    fun click(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }

    /** A long press at [point]. */
    fun longClick(point: LatLng): Boolean = longClickListeners.toList().any { it.onMapLongClick(point) }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}

/** A loaded style: the images, sources and layers added to it. */
class Style internal constructor(val uri: String) {
    private val images = mutableMapOf<String, Bitmap>()
    private val sources = mutableMapOf<String, Source>()
    private val layers = mutableMapOf<String, Layer>()

    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun addSource(source: Source) { sources[source.id] = source }
    fun addLayer(layer: Layer) { layers[layer.id] = layer }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    class Builder {
        var uri: String = ""
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
