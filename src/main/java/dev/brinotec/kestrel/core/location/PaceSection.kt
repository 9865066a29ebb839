/*
 * Stores one serializable pace section: its end distance in meters and its speed factor.
 */
package dev.brinotec.kestrel.core.location

import kotlinx.serialization.Serializable

@Serializable
data class PaceSection(val endMeters: Double, val speedFactor: Double)
