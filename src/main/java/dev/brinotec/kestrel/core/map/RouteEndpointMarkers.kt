/*
 * Draws endpoint pins for a route on a MapLibre style. addRouteEndpointMarkers must run once on a
 * style first: it registers three pin images, an empty GeoJSON source and a symbol layer that
 * picks each feature's image from its "icon" property. updateRouteEndpointMarkers then replaces
 * that source's features whenever the route changes.
 */
package dev.brinotec.kestrel.core.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import dev.brinotec.kestrel.core.location.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Both functions rely on this id, since the update looks the source up by it.
 */
private const val ENDPOINT_SOURCE = "route-endpoints"

fun addRouteEndpointMarkers(style: Style) {
    style.addImage("route-start", endpointBitmap("起", Color.rgb(23, 107, 81)))
    style.addImage("route-finish", endpointBitmap("终", Color.rgb(205, 85, 30)))
    style.addImage("route-both", endpointBitmap("起终", Color.rgb(23, 107, 81)))
    style.addSource(GeoJsonSource(ENDPOINT_SOURCE))
    // The bottom anchor sets the bitmap's lower edge, just below the drawn stem, on the
    // coordinate. Allowing overlap and ignoring placement keeps the pins shown even when they
    // collide with other symbols.
    style.addLayer(
        SymbolLayer("route-endpoint-labels", ENDPOINT_SOURCE).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAnchor("bottom"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        )
    )
}

fun updateRouteEndpointMarkers(style: Style?, route: List<LatLng>) {
    // A route with fewer than two points produces an empty collection, which clears any markers
    // already shown.
    val features = if (route.size < 2) emptyList() else {
        // A closed route gets a single combined start/finish marker
        val sharedEndpoint = route.first() == route.last()
        // For example, route A,B,A gives one route-both feature at A, and route A,B gives
        // route-start at A and route-finish at B. The null entry drops the finish pin for closed
        // routes.
        listOf(
            if (sharedEndpoint) route.first() to "route-both" else route.first() to "route-start",
            if (!sharedEndpoint) route.last() to "route-finish" else null
        ).filterNotNull().map { (point, icon) ->
            Feature.fromGeometry(Point.fromLngLat(point.lng, point.lat)).apply { addStringProperty("icon", icon) }
        }
    }
    // If the style is null or the source was never added, the update is skipped without error.
    style?.getSourceAs<GeoJsonSource>(ENDPOINT_SOURCE)?.setGeoJson(FeatureCollection.fromFeatures(features))
}

/**
 * Draws a 72x84 pin: a colored disc with a white rim centered at (36,34), a stem down to y=80, and
 * the label centered in white.
 */
private fun endpointBitmap(label: String, fillColor: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(72, 84, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    canvas.drawCircle(36f, 34f, 32f, paint)
    paint.color = fillColor
    canvas.drawCircle(36f, 34f, 28f, paint)
    canvas.drawRect(32f, 59f, 40f, 80f, paint)
    paint.color = Color.WHITE
    // A one-character label uses 30px text, and longer labels drop to 22px so they fit inside the
    // 56px-wide disc.
    paint.textSize = if (label.length == 1) 30f else 22f
    paint.textAlign = Paint.Align.CENTER
    canvas.drawText(label, 36f, 44f, paint)
    return bitmap
}
