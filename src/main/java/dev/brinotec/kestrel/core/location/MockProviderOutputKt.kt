package dev.brinotec.kestrel.core.location

/**
 * Accuracy radius in meters sent with each write unless a caller overrides it.
 */
internal const val GPS_FIX_ACCURACY_METERS = 1f
