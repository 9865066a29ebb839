/*
 * Drives LocationService through Robolectric's ServiceController, one startCommand per intent,
 * with a main looper whose clock the tests advance. Each test checks the results the service
 * publishes in runtime, lastResult and health, the locations it writes to the gps and network
 * providers, and its foreground notification. The tests cover fixed points, routes that pause,
 * resume and change settings, notification actions, and MovementEngine timing on its own. They
 * also cover restoring a route saved in prefs after the service is destroyed, and ending a route
 * when a write is refused. The route runs 100 m due east, so its distances and times work out
 * simply.
 */
package dev.brinotec.kestrel.core.location

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import dev.brinotec.kestrel.R
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.host.LocationServiceStandIn
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val start = LatLng(39.9, 116.4)
    /**
     * 100 m from start on a bearing of 90 degrees, due east.
     */
    private val end = destinationPoint(start, 90.0, 100.0)

    private lateinit var controller: ServiceController<LocationService>
    /**
     * Raised before each command, so every startCommand gets a new start id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        LocationServiceStandIn.install()
        // Each test begins with mock-location writes allowed. Tests that need a refusal switch the
        // app op back.
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        controller = Robolectric.buildService(LocationService::class.java).create()
    }

    private fun mockLocationApp(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    /**
     * The request id defaults to the action name, so results can be matched to their command.
     */
    private fun send(action: String, id: String = action, extras: Intent.() -> Unit = {}) = send(
        Intent(app, LocationService::class.java).setAction(action).putExtra(LocationService.EXTRA_REQUEST_ID, id).apply(extras),
    )

    private fun send(intent: Intent) {
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun startRoute(mode: MovementEngine.Mode, paused: Boolean = false) = send(LocationService.ACTION_START_ROUTE) {
        putExtra("lats", doubleArrayOf(start.lat, end.lat))
        putExtra("lngs", doubleArrayOf(start.lng, end.lng))
        // 36 km/h is 10 m/s, so each second of playback covers 10 m.
        putExtra(LocationService.EXTRA_SPEED_KMH, 36.0)
        putExtra(LocationService.EXTRA_ROUTE_MODE, mode.name)
        putExtra(EXTRA_START_PAUSED, paused)
    }

    /**
     * Advances the main looper's clock and runs every task that falls due, including the service's
     * playback ticks.
     */
    private fun run(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun route() = LocationService.runtime.value as RuntimeState.Route

    private fun result() = checkNotNull(LocationService.lastResult.value)

    /** The location apps now get from [provider]. */
    private fun lastKnown(provider: String) = app.getSystemService(LocationManager::class.java)
        .getLastKnownLocation(provider)!!.let { LatLng(it.latitude, it.longitude) }

    /**
     * Points count as equal within 0.5 m by haversine distance.
     */
    private fun near(expected: LatLng, actual: LatLng) = assertTrue("$actual", haversineMeters(expected, actual) < 0.5)

    private fun awaitTrue(condition: () -> Boolean) {
        // Makes up to 500 attempts of idle, check and 10 ms sleep. It then asserts once more, so a
        // timeout fails with the condition's result.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun fixedPointIsWrittenOnlyForTheMockLocationAppAndStops() {
        fun setPoint(id: String) = send(LocationService.ACTION_SET_LOCATION, id) {
            putExtra(LocationService.EXTRA_LAT, start.lat)
            putExtra(LocationService.EXTRA_LNG, start.lng)
        }
        // With the op refused, the first point fails. Health turns Failed and the service leaves
        // the foreground.
        mockLocationApp(AppOpsManager.MODE_ERRORED)
        setPoint("denied")
        assertFalse(result().succeeded)
        assertEquals(MockProviderStatus.Failed, LocationService.health.value.status)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)

        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        setPoint("p1")
        // The message is copied from the result itself, so only the id, action and success flag
        // are really compared.
        assertEquals(LocationOperationResult("p1", LocationOperationAction.SetPoint, true, result().message), result())
        assertEquals(RuntimeState.Single(start), LocationService.runtime.value)
        assertEquals(MockProviderStatus.Healthy, LocationService.health.value.status)
        near(start, lastKnown("gps"))
        // The same point reaches both the gps and network providers.
        near(start, lastKnown("network"))

        send(LocationService.ACTION_STOP, "s1")
        assertTrue(result().succeeded)
        assertEquals(RuntimeState.Idle, LocationService.runtime.value)
        assertEquals(MockProviderStatus.Stopped, LocationService.health.value.status)
        // Stopping clears the runtime and also stops the service itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun routeStartsPausedResumesTakesNewSettingsAndCompletes() {
        startRoute(MovementEngine.Mode.Loop, paused = true)
        assertTrue(result().succeeded)
        run(2)
        // Started paused, two seconds pass with no distance.
        assertEquals(0.0, route().traveledMeters, 0.0)
        assertTrue(route().paused)

        send(LocationService.ACTION_RESUME)
        run(3)
        // After resuming, 3 s at 10 m/s gives 30 m.
        assertEquals(30.0, route().traveledMeters, 0.01)

        send(LocationService.ACTION_UPDATE_ROUTE_SETTINGS) {
            putExtra(LocationService.EXTRA_SPEED_KMH, 72.0)
            putExtra(LocationService.EXTRA_ROUTE_MODE, MovementEngine.Mode.Once.name)
        }
        // 72 km/h is 20 m/s, so one more second takes the route from 30 m to 50 m.
        run(1)
        assertEquals(50.0, route().traveledMeters, 0.01)
        assertEquals(MovementEngine.Mode.Once to 72.0, route().mode to route().speedKmh)

        send(LocationService.ACTION_PAUSE)
        run(5)
        // While paused, five seconds add nothing.
        assertEquals(50.0, route().traveledMeters, 0.01)

        send(LocationService.ACTION_RESUME)
        // The remaining 50 m at 20 m/s take 2.5 s. In Once mode, the route ends within these 3 s.
        run(3)
        val state = LocationService.runtime.value as RuntimeState.Single
        // At the end, the runtime holds a single point marked as completed.
        assertEquals(RouteEndState.Completed, RouteEnd.of(state))
        near(end, state.point)
        near(end, lastKnown("gps"))
    }

    @Test
    fun notificationShowsTheStateAndItsActionsPauseResumeAndStop() {
        fun notification() = checkNotNull(shadowOf(controller.get()).lastForegroundNotification)
        fun text() = notification().extras.getString(Notification.EXTRA_TEXT)
        // Sends the action's saved PendingIntent back through the service, as a tap would.
        fun tap(label: String) = send(shadowOf(notification().actions.first { it.title == label }.actionIntent).savedIntent)

        startRoute(MovementEngine.Mode.RoundTrip)
        assertEquals(app.getString(R.string.location_service_text_route_playing), text())
        // A playing route offers pause and stop.
        assertEquals(listOf("暂停", "停止"), notification().actions.map { it.title.toString() })

        tap("暂停")
        assertTrue(route().paused)
        assertEquals(app.getString(R.string.location_service_text_route_paused), text())
        // Once paused, the first action becomes resume.
        tap("继续")
        assertFalse(route().paused)
        tap("停止")
        assertEquals(RuntimeState.Idle, LocationService.runtime.value)
        // Stopping from the notification also takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun engineCoversDistanceByPaceSectionsAndTurnsByMode() {
        // Runs the engine without the service at a base speed of 10. The first 50 m are covered at
        // twice that pace.
        val engine = MovementEngine(listOf(start, end), 10.0, MovementEngine.Mode.Once, listOf(PaceSection(50.0, 2.0)))
        engine.advance(3.0)
        // 50 m at 20 m/s take 2.5 s, the last 0.5 s run at 10 m/s.
        assertEquals(55.0, engine.traveledMeters, 1e-9)
        assertEquals(10.0, engine.sample().speedMps, 1e-9)
        // The remaining 45 m at 10 take 4.5 s, so 10 s finishes the route. The engine is then held
        // at exactly 100 m with speed 0.
        engine.advance(10.0)
        assertTrue(engine.finished)
        assertEquals(100.0, engine.traveledMeters, 1e-6)
        assertEquals(0.0, engine.sample().speedMps, 0.0)

        // A null speed keeps the current 10 and changes only the mode.
        engine.update(RouteSettingsUpdate(speedKmh = null, mode = MovementEngine.Mode.RoundTrip))
        engine.advance(5.0)
        near(destinationPoint(start, 90.0, 50.0), engine.sample().point)
        // In RoundTrip mode, the finished route turns back. 5 s at 10 m/s lands 50 m from start,
        // heading west at 270 degrees.
        assertEquals(270.0, engine.sample().bearingDeg, 0.1)
        assertEquals("往返", engine.mode.label())
        // A route needs at least two points. A NaN speed is rejected as not above zero.
        assertEquals("路线至少需要两个点", validateRouteRequest(listOf(start), 10.0))
        assertEquals("速度必须大于 0", validateRouteRequest(listOf(start, end), Double.NaN))
    }

    @Test
    fun savedRouteIsTakenUpAgainAfterTheProcessRestarts() {
        startRoute(MovementEngine.Mode.Loop)
        // 6 s of Loop at 10 m/s is about 60 m.
        run(6)
        val prefs = KestrelPrefs(app)
        // Progress reaches prefs asynchronously, so the test waits until at least 50 m is saved
        // before taking the snapshot.
        awaitTrue { runBlocking { prefs.mockState.first()?.route?.progressMeters ?: 0.0 } >= 50.0 }
        val saved = runBlocking { prefs.mockState.first()!!.route!! }
        controller.destroy()

        controller = Robolectric.buildService(LocationService::class.java).create()
        // A fresh service gets an intent with no action, and the saved route is taken up again
        // from prefs.
        send(Intent(app, LocationService::class.java))
        awaitTrue { LocationService.runtime.value is RuntimeState.Route }
        // Playback resumes from the saved progress, not from 0 and not from the 60 m reached in
        // memory.
        assertEquals(saved.progressMeters, route().traveledMeters, 0.01)
        assertEquals(MovementEngine.Mode.Loop, route().mode)
    }

    @Test
    fun rejectedWriteEndsTheRouteWithOutputFailedAtTheLastWrittenPoint() {
        startRoute(MovementEngine.Mode.Once)
        run(2)
        // After 2 s the gps provider holds the last point that was written.
        val last = lastKnown("gps")
        mockLocationApp(AppOpsManager.MODE_ERRORED)
        // The next tick's write is refused. The route ends at that last point with OutputFailed,
        // and the notification shows the write-failed text.
        run(1)
        val state = LocationService.runtime.value as RuntimeState.Single
        assertEquals(RuntimeState.Single(last, RouteEndState.OutputFailed), state)
        assertEquals(MockProviderStatus.Failed, LocationService.health.value.status)
        assertEquals(
            app.getString(R.string.location_service_write_failed),
            shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT),
        )
    }
}
