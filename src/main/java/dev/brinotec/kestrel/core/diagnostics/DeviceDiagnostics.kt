package dev.brinotec.kestrel.core.diagnostics

/**
 * Nullable fields can hold no value, so a null mockLocation is distinct from false.
 */
data class DeviceDiagnostics(
    val precisePermission: Boolean,
    val gpsEnabled: Boolean,
    val satelliteCount: Int?,
    val satellitesUsed: Int?,
    val satelliteMaxCn0: Float?,
    val satelliteCallbacks: Int,
    val stepCounter: Boolean,
    val stepDetector: Boolean,
    val accelerometer: Boolean,
    val locationAgeSeconds: Long?,
    val mockLocation: Boolean?,
    val clockAnomaly: Boolean,
    val networkConnected: Boolean,
    val internetValidated: Boolean
)
