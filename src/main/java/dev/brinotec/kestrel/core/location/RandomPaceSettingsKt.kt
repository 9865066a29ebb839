@file:JvmName("RandomPaceSettingsKt")

package dev.brinotec.kestrel.core.location

import kotlin.math.roundToInt

/**
 * 125 seconds gives "2:05".
 */
fun formatPaceSeconds(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * 12 km/h gives 300 s per km, shown as "5:00".
 */
fun formatPaceKmh(speedKmh: Double): String = formatPaceSeconds((3_600.0 / speedKmh).roundToInt())

fun parsePaceSeconds(text: String): Int? {
    // Takes an ASCII or full-width colon, so "5:07" gives 307.
    val parts = text.trim().split(':', '：')
    val minutes = parts.getOrNull(0)?.toIntOrNull()
    val seconds = parts.getOrNull(1)?.toIntOrNull()
    if (parts.size != 2 || minutes == null || seconds == null || seconds !in 0..59 || minutes !in 0..20) return null
    return minutes * 60 + seconds
}
