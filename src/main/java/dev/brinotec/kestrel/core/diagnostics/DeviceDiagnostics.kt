/*
 * Takes a one-shot snapshot of location, sensor and network state on the main thread. With fine
 * location granted, it registers a GNSS status callback for eight seconds, and the callback
 * overwrites shared locals with the latest satellite figures. It then reads the last GPS fix, the
 * active network's capabilities and which step and motion sensors exist, and packs all of it into
 * DeviceDiagnostics.
 */
package dev.brinotec.kestrel.core.diagnostics

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Nullable fields are null when the value could not be read; satelliteCallbacks counts status
 * updates received while listening.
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

/**
 * 端末状態を一度読み取る。GNSS ステータスコールバックは登録後の通知しか受け取れないため
 * 短時間登録して取得状況を測る。
 */
@Suppress("MissingPermission")
@SuppressLint("MissingPermission") // hasFineLocation を事前に確認してから呼ぶ
suspend fun readDeviceDiagnostics(context: Context): DeviceDiagnostics = withContext(Dispatchers.Main) {
    val locationManager = context.getSystemService(LocationManager::class.java)
    val sensorManager = context.getSystemService(SensorManager::class.java)

    val hasFineLocation = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The callback runs on the main looper while this Main-dispatched coroutine is suspended in
     * delay, so these writes never race.
     */
    var callbackCount = 0
    var gnssVisible: Int? = null
    var gnssUsed: Int? = null
    var gnssMaxCn0: Float? = null

    if (hasFineLocation) {
        var registered = false
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                callbackCount++
                gnssVisible = status.satelliteCount
                // Counts satellites used in the fix, e.g. 12 visible with 7 usedInFix gives 7.
                gnssUsed = (0 until status.satelliteCount).count { status.usedInFix(it) }
                // Strongest signal in dB-Hz, or null when the status lists no satellites.
                gnssMaxCn0 = (0 until status.satelliteCount)
                    .maxOfOrNull { status.getCn0DbHz(it) }
            }
        }
        try {
            // Any registration exception counts as not registered, so neither the wait nor the
            // unregister happens.
            registered = try {
                locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
            } catch (_: Throwable) {
                false
            }
            if (registered) delay(8_000) // 登録後の通知を受け取る猶予
        } finally {
            // Runs even if the coroutine is cancelled during the delay, so the callback cannot
            // stay registered.
            if (registered) locationManager.unregisterGnssStatusCallback(callback)
        }
    }

    val lastFix = if (hasFineLocation) {
        runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
    } else null

    // 最終測位からの経過時間(ナノ秒)
    val fixAgeNanos = lastFix?.let {
        // Both values are nanoseconds since boot, so a negative difference means the fix claims a
        // future time.
        SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos
    }

    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val network = connectivityManager.activeNetwork
    /**
     * With no active network, capabilities is null and both network flags report false.
     */
    val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }

    val gpsEnabled = runCatching {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }.getOrDefault(false)

    /**
     * Dividing the age truncates it, e.g. 2_500_000_000 ns gives 2 seconds; a negative age yields
     * null and sets clockAnomaly instead.
     */
    DeviceDiagnostics(
        precisePermission = hasFineLocation,
        gpsEnabled = gpsEnabled,
        satelliteCount = gnssVisible,
        satellitesUsed = gnssUsed,
        satelliteMaxCn0 = gnssMaxCn0,
        satelliteCallbacks = callbackCount,
        stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null,
        stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null,
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null,
        locationAgeSeconds = fixAgeNanos?.takeIf { it >= 0 }?.div(1_000_000_000), // 負値は除外
        mockLocation = lastFix?.isFromMockProvider,
        clockAnomaly = fixAgeNanos != null && fixAgeNanos < 0, // 経過時間が負なら時刻が不正
        networkConnected = capabilities != null,
        internetValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
    )
}
