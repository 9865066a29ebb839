/** Stand-in for the MapLibre Android SDK's expressions (see org.maplibre.android.maps.MapView). */
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, val arguments: List<Any>) {
    companion object {
        @JvmStatic
        fun get(key: String): Expression = Expression("get", listOf(key))
    }
}
