/*
 * Runs the whole remote-control path inside MainActivity. The test signs in, turns remote control
 * on from the settings screen, queues SET_POINT and START_ROUTE on the server, and checks the
 * points written to the location manager, the server's command statuses and the reported playback
 * state. Robolectric records service starts instead of running them, so serve hands each recorded
 * intent to a LocationService built by hand. Rule order puts the location-manager setup outside
 * the compose rule: it is installed before the activity starts and the main looper is idled after
 * the activity is torn down.
 */
package dev.brinotec.kestrel.core.cloud

import android.app.AppOpsManager
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.location.LocationService
import dev.brinotec.kestrel.core.location.MovementEngine
import dev.brinotec.kestrel.core.location.RuntimeState
import dev.brinotec.kestrel.host.CloudServer
import dev.brinotec.kestrel.host.LocationServiceStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RemoteControlTest {
    @get:Rule(order = 0)
    val locationManager = object : ExternalResource() {
        override fun before() = LocationServiceStandIn.install()
        override fun after() = shadowOf(Looper.getMainLooper()).idle()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val server = CloudServer().apply { addUser("ada", "pw", "totp-secret") }
    /**
     * A getter, because the activity exists only once the compose rule has launched it.
     */
    private val app get() = compose.activity.application
    /**
     * Built and created on first use, in the first serve.
     */
    private val service by lazy { Robolectric.buildService(LocationService::class.java).create() }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits up to 20 seconds while the compose rule keeps the UI and main looper moving.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /** Runs the intent the poller sent, as Android would. */
    private fun serve() {
        // Without this wait, a service intent the poller has not yet sent would be missed.
        until { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService removes the intent it returns, so the next serve waits for a fresh
        // one.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    /**
     * Reads what the gps provider holds now, to a tolerance of 1e-9 degrees.
     */
    private fun assertWritten(lat: Double, lng: Double) = app.getSystemService(LocationManager::class.java).getLastKnownLocation("gps")!!.run {
        assertEquals(lat, latitude, 1e-9)
        assertEquals(lng, longitude, 1e-9)
    }

    @Test
    fun commandsQueuedForTheSignedInDeviceRunAreAckedAndTheStateReported() {
        // The mock-location app op is allowed for this app, so the service may write locations.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        runBlocking {
            KestrelPrefs(app).setCloudApiBaseUrl(server.baseUrl)
            CloudAuthRepository(app).loginWithTotp("ada", "pw", server.totp("ada"))
        }
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        // Only the first expand button is needed to reach the fields below.
        compose.onAllNodesWithText("展开")[0].performClick() // 连接与诊断
        until { compose.onAllNodesWithText("Device name").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Device name").performScrollTo().performTextReplacement("Bench phone")
        // onNode needs exactly one match, so this switch must be the only toggleable node on the
        // screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The device counts as ready only once the server has both its new name and its IDLE
        // state.
        until { server.devices.values.any { it.name == "Bench phone" && it.playbackState == "IDLE" } }
        val device = server.devices.values.single()

        // Both commands are queued before any runs. Each serve runs one recorded service intent.
        val point = server.queueCommand(device.id, "SET_POINT", """{"point":{"latitude":30.5,"longitude":114.4}}""")
        val waypoints = """[{"latitude":30.6,"longitude":114.5},{"latitude":30.61,"longitude":114.5}]"""
        val route = server.queueCommand(device.id, "START_ROUTE", """{"waypoints":$waypoints,"speedKmh":12.0,"mode":"LOOP"}""")
        serve()
        until { point.status == "SUCCEEDED" }
        assertWritten(30.5, 114.4)
        serve()
        until { route.status == "SUCCEEDED" }
        // A route command writes its first waypoint, 30.6, 114.5.
        assertWritten(30.6, 114.5)
        assertEquals(MovementEngine.Mode.Loop, (LocationService.runtime.value as RuntimeState.Route).mode)
        // The playback state reaches the server some time after the command's ack, so it is
        // awaited separately.
        until { device.playbackState == "ROUTE" }
    }
}
