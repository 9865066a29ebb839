/*
 * Feeds simulated fixes to Android's location test providers. A MockProviderSession built over
 * whichever of gps, network and fused the device lists adds, enables and removes those providers,
 * and setLocation hands the session a writer that sets one Location on each provider it is called
 * with. start first checks that the user picked this app for mock locations, turning a refusal or
 * a SecurityException into MockNotAllowedException.
 */
package dev.brinotec.kestrel.core.location

import android.app.AppOpsManager
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.os.SystemClock

/**
 * [MockProviderBackend] over Android's test providers: gps, network and fused, those the device
 * has, added and removed together through a [MockProviderSession].
 */
class AndroidMockProviderBackend(context: Context) : MockProviderBackend {
    /**
     * Holds the application context so the backend does not keep a shorter-lived context alive.
     */
    private val context = context.applicationContext
    private val manager = this.context.getSystemService(LocationManager::class.java)
    /**
     * The provider list is filtered once, at construction, to providers LocationManager reports;
     * each is added as needing no network, satellite, cell or cost, supporting altitude, speed and
     * bearing, with low power and fine accuracy.
     */
    private val session = MockProviderSession(
        providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
            .filter { it in manager.allProviders },
        addProvider = {
            manager.addTestProvider(
                it, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE,
            )
        },
        enableProvider = { manager.setTestProviderEnabled(it, true) },
        removeProvider = { manager.removeTestProvider(it) },
    )

    /** Throws [MockNotAllowedException] unless this app is the chosen mock-location app. */
    override fun start() {
        // MODE_ALLOWED is returned only when this app is the one chosen for mock locations;
        // checking first means no provider is added otherwise.
        val mode = context.getSystemService(AppOpsManager::class.java)
            .checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) throw MockNotAllowedException(NOT_ALLOWED)
        try {
            session.start()
        } catch (error: SecurityException) {
            throw MockNotAllowedException(NOT_ALLOWED, error)
        }
    }

    override fun stop() = session.stop()

    override fun setLocation(point: LatLng, speed: Float, bearing: Float, accuracy: Float) = session.write { provider ->
        manager.setTestProviderLocation(
            provider,
            Location(provider).apply {
                latitude = point.lat
                longitude = point.lng
                this.speed = speed
                this.bearing = bearing
                this.accuracy = accuracy
                time = System.currentTimeMillis()
                // Both wall-clock time and elapsed-realtime nanos are set, since a test provider
                // rejects a Location that lacks either as incomplete.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    override fun getPendingCleanupProviders() = session.pendingCleanupProviders

    private companion object {
        const val NOT_ALLOWED = "本应用还不是模拟位置信息应用，请在开发者选项里选择它"
    }
}
