/*
 * Pairs a MapLibre tap listener and long-press listener so they are passed together.
 */
package dev.brinotec.kestrel.core.map

import org.maplibre.android.maps.MapLibreMap

internal data class MapListeners(
    val click: MapLibreMap.OnMapClickListener,
    val longClick: MapLibreMap.OnMapLongClickListener
)
