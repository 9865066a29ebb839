/*
 * Bundles four color integers so they can be passed as one value.
 */
package dev.brinotec.kestrel.core.map

internal data class MapColors(
    val primary: Int,
    val preview: Int,
    val mock: Int,
    val onPrimary: Int
)
