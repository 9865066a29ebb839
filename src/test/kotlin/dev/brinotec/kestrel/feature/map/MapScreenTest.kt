/*
 * Drives the map screen of MainActivity under Robolectric, from map gestures through to
 * LocationService. Taps and long-presses on the MapLibre map pick a point or waypoints, and the
 * sheet buttons send start, pause, resume, apply and stop intents. serve() hands each intent to a
 * LocationService built by Robolectric, so LocationService.runtime and the GPS provider's last
 * known location can be checked. Most tests call ready() first, which creates the service, grants
 * fine location, allows the mock-location app op and resumes the activity so the screen checks its
 * setup again. Other tests cover camera restore, random routes, favorites, the setup guide, the
 * sports-app picker and the mapSheetLayout and runHeadline functions.
 */
package dev.brinotec.kestrel.feature.map

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.LocationManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.MapLinkSettings
import dev.brinotec.kestrel.core.data.RandomRoutePreference
import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.LocationService
import dev.brinotec.kestrel.core.location.MovementEngine
import dev.brinotec.kestrel.core.location.RouteEndState
import dev.brinotec.kestrel.core.location.RuntimeState
import dev.brinotec.kestrel.core.location.haversineMeters
import dev.brinotec.kestrel.core.location.readPaceSections
import dev.brinotec.kestrel.host.LocationServiceStandIn
import dev.brinotec.kestrel.host.MapServicesStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.maplibre.android.geometry.LatLng as MapLatLng

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Runs in the constructor, before the compose rule's initializer, so the install is in place
     * before MainActivity starts.
     */
    init { LocationServiceStandIn.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application
    /**
     * Lazy, so one service is created on first use in ready() and every intent in a test goes to
     * that same instance.
     */
    private val service by lazy { Robolectric.buildService(LocationService::class.java).create() }

    /**
     * Takes the first match because labels such as 停止定位 can appear more than once. Scrolling first
     * makes buttons below the fold clickable.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    /**
     * Waits up to 10 s for any node containing the text, since screen updates arrive after service
     * or network work finishes.
     */
    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sets the mock-location app op for this app's uid and package in the shadow AppOpsManager.
     * The setup test shows that MODE_ERRORED keeps the guide on screen and MODE_ALLOWED clears it.
     */
    private fun mockLocationApp(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    /** Back in the app, as after the permission dialog or the settings page. */
    private fun resume() = compose.activityRule.scenario.run {
        // Stepping down to STARTED and back to RESUMED fires onResume again, which makes the
        // screen repeat its permission and app-op checks.
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    private fun ready() {
        // Touching the lazy property creates the service before the screen sends its first intent.
        service
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        resume()
    }

    /** Where apps now find the device, as the gps provider last told it. */
    private fun lastKnown() = app.getSystemService(LocationManager::class.java)
        .getLastKnownLocation(LocationManager.GPS_PROVIDER)!!.let { LatLng(it.latitude, it.longitude) }

    /** The map inside the activity's MapView. */
    private fun map(): MapLibreMap {
        // Searches the view tree depth-first and returns the first MapView, or null if there is
        // none.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        var map: MapLibreMap? = null
        // getMapAsync hands back the map through a callback, so waitForIdle lets that callback run
        // before the null check.
        checkNotNull(find(compose.activity.window.decorView)).getMapAsync { map = it }
        compose.waitForIdle()
        return checkNotNull(map)
    }

    /** Runs the intent the screen sent to [LocationService], as Android would. */
    private fun serve(): Intent {
        compose.waitForIdle()
        // Takes the next service intent the app started; checkNotNull fails the test if the screen
        // sent none.
        val intent = checkNotNull(shadowOf(app).nextStartedService)
        // Delivers the intent as a start command with start id 1, the way the system would.
        service.withIntent(intent).startCommand(0, 1)
        compose.waitForIdle()
        return intent
    }

    @Test
    fun pointIsPickedStartedAndStoppedAndTheCameraKept() {
        ready()
        val map = map()
        map.click(MapLatLng(30.5, 114.4))
        click("开始定点定位")
        serve()
        // Once the start intent is served, the service is in Single mode at the tapped point and
        // the GPS provider reports that same point.
        assertEquals(RuntimeState.Single(LatLng(30.5, 114.4)), LocationService.runtime.value)
        assertEquals(LatLng(30.5, 114.4), lastKnown())
        shows("30.50000, 114.40000")
        click("停止定位")
        serve()
        assertEquals(RuntimeState.Idle, LocationService.runtime.value)

        // The zoom button must raise zoom by exactly 1. That value must then be saved as
        // lastCamera and survive recreate(), because the map starts from the last camera.
        val zoom = map.cameraPosition.zoom
        compose.onNodeWithContentDescription("放大").performClick()
        assertEquals(zoom + 1, map.cameraPosition.zoom, 0.0)
        // The camera is saved asynchronously, so the stored zoom is polled rather than read once.
        compose.waitUntil(5_000) { runBlocking { KestrelPrefs(app).lastCamera.first().zoom } == zoom + 1 }
        compose.activityRule.scenario.recreate()
        val restored = map()
        compose.waitUntil(5_000) { restored.cameraPosition.zoom == zoom + 1 } // startup default: the last camera
    }

    @Test
    fun routeOfWaypointsStartsPausesResumesAndStops() {
        ready()
        val map = map()
        map.click(MapLatLng(30.5, 114.4))
        // The click sets the start and each long-click adds a waypoint, which makes three in all.
        map.longClick(MapLatLng(30.5, 114.401))
        map.longClick(MapLatLng(30.501, 114.401))
        shows(formatWaypointCount(3))
        type("速度（公里/小时）", "12")
        click("往返")
        click("开始跑步计划")
        val started = serve()
        // The start intent carries one latitude per waypoint in its lats extra.
        assertEquals(3, started.getDoubleArrayExtra("lats")?.size)
        // The mock location starts on the first waypoint, within 0.5 m.
        assertEquals(0.0, haversineMeters(LatLng(30.5, 114.4), lastKnown()), 0.5)
        shows("路线运行中")
        // After recreate, the sheet must rebuild its inputs from the running route: speed 12.0 is
        // shown and the 往返 mode stays selected.
        compose.activityRule.scenario.recreate()
        shows("12.0") // the live settings show the running route's
        compose.onNode(hasText("往返") and isSelectable()).assertIsSelected()
        type("速度（公里/小时）", "15")
        // Applying the new settings sends another intent to serve, after which the runtime speed
        // reads 15.
        click("应用到当前路线")
        serve()
        compose.onNodeWithText("路线已开始").assertDoesNotExist()
        assertEquals(15.0, (LocationService.runtime.value as RuntimeState.Route).speedKmh, 1e-9)
        click("暂停")
        serve()
        shows("已暂停，停在当前位置")
        click("继续移动")
        serve()
        assertEquals(false, (LocationService.runtime.value as RuntimeState.Route).paused)
        click("停止定位")
        serve()
        assertEquals(RuntimeState.Idle, LocationService.runtime.value)
    }

    @Test
    fun trackFoundOnTheStandInRunsAsAPlan() {
        // use closes the map services server when the block ends, even if an assertion fails.
        MapServicesStandIn().use { maps ->
            runBlocking { KestrelPrefs(app).setMapLinks(MapLinkSettings(maps.baseUrl, maps.baseUrl)) }
            ready()
            type("学校或操场", "华中科技大学 西操场")
            click("查找跑道")
            shows("已选跑道：西操场")
            click("生成跑步计划")
            shows("跑步计划：西操场")
            click("开始跑步计划")
            val intent = serve()
            val route = LocationService.runtime.value as RuntimeState.Route
            // The last pace section must end at the route's total length, which is the sum of
            // haversine distances between consecutive waypoints, within 0.5 m.
            assertEquals(intent.readPaceSections()!!.last().endMeters, route.waypoints.zipWithNext()
                .sumOf { (a, b) -> haversineMeters(a, b) }, 0.5)
            shows("配速按计划变化")
        }
    }

    @Test
    fun randomRouteIsGeneratedAndItsSettingsKept() {
        ready()
        map().click(MapLatLng(30.5, 114.4))
        type("点数", "5")
        type("间距（米）", "120.5")
        click("从起点随机生成")
        shows(formatWaypointCount(5))
        // The count and spacing are saved as RandomRoutePreference, and 120.5 checks that a
        // decimal spacing is kept as typed.
        compose.waitUntil(5_000) { runBlocking { KestrelPrefs(app).randomRoutePreference.first() } == RandomRoutePreference(5, 120.5) }
        shows("120.5")
    }

    @Test
    fun favoriteIsSavedThenUsedFromTheFavoritesTab() {
        ready()
        map().click(MapLatLng(30.5, 114.4))
        click("加入收藏")
        compose.onNodeWithText("名称").performTextReplacement("操场东门")
        compose.onNodeWithText("保存").performClick()
        shows("已收藏 操场东门。")
        compose.onNode(hasText("收藏") and isSelectable()).performClick()
        shows("操场东门")
        click("使用")
        shows("地点已选好")
        val shown = map()
        // Using a favorite moves the camera to its stored point.
        compose.waitUntil(5_000) { shown.cameraPosition.target == MapLatLng(30.5, 114.4) }
    }

    @Test
    fun setupGuidesToPermissionThenMockLocationApp() {
        // With no permission granted, the screen opens on the permission step.
        shows("需要定位权限")
        shows("请先完成权限设置")
        // Permission is granted but the app op is refused and developer options are off, so the
        // guide moves on to turning on developer options.
        mockLocationApp(AppOpsManager.MODE_ERRORED)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        resume()
        shows("先打开开发者选项")
        click("打开「关于手机」")
        // Each guide button must start the matching system settings action, which is read back
        // from the shadow activity.
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        // Turning developer options on lets 重新检查 advance to the mock-location app step.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        click("重新检查")
        shows("选择「Kestrel」为模拟位置应用")
        click("打开开发者选项")
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        click("重新检查")
        // Once the app op is allowed, the check passes and the recheck button goes away.
        compose.onNodeWithText("重新检查").assertDoesNotExist()
    }

    @Test
    fun sportsAppIsPickedAndOpened() {
        // Registers an exported activity in the shadow package manager so that the picker's result
        // can name a real component.
        val sports = ComponentName("com.example.run", "com.example.run.Main")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = sports.packageName
            name = sports.className
            exported = true
        })
        click("选择")
        val shadow = shadowOf(compose.activity)
        // Answers the picker's activity-for-result with RESULT_OK and the chosen component, as a
        // chooser would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setComponent(sports))
        click("打开")
        // The open button must launch exactly the component that was picked.
        assertEquals(sports, shadow.nextStartedActivity.component)
    }

    @Test
    fun sheetLayoutAndHeadlineFollowTheRunState() {
        // mapSheetLayout takes no UI, so its five flags are checked directly against run state,
        // waypoint count and the two booleans. For example, Idle with 3 points sets the fourth
        // flag, while Idle with 1 point does not.
        assertEquals(MapSheetLayout(false, true, false, true, false), mapSheetLayout(RunState.Idle, 3, false, false))
        assertEquals(MapSheetLayout(false, true, false, false, false), mapSheetLayout(RunState.Idle, 1, false, false))
        assertEquals(MapSheetLayout(true, false, false, false, false), mapSheetLayout(RunState.Idle, 9, true, true))
        assertEquals(MapSheetLayout(false, false, false, true, true), mapSheetLayout(RunState.RoutePaused, 0, false, false))
        assertEquals(MapSheetLayout(false, false, true, true, false), mapSheetLayout(RunState.RoutePlaying, 2, false, false))
        assertEquals(MapSheetLayout(false, false, true, false, false), mapSheetLayout(RunState.Single, 1, false, false))

        val mode = MovementEngine.Mode.Loop
        assertEquals(RunHeadline("今天去哪里跑？", "搜索学校或操场，再在地图上选起点", null), runHeadline(RunState.Idle, 0, 12.0, mode))
        assertEquals(RunHeadline("路线已就绪", "4 个路线点", "开始前先在地图上核对一遍"), runHeadline(RunState.Idle, 4, 12.0, mode))
        assertEquals(
            RunHeadline("路线已完成，停留终点", "30.00000, 114.00000", null),
            runHeadline(RunState.Single, 0, 12.0, mode, mockNow = LatLng(30.0, 114.0), routeEnd = RouteEndState.Completed),
        )
        // 5,100 m shows as 5.10 km. At 12 km/h the pace is 60 / 12 = 5 minutes per km, shown as
        // 5:00.
        assertEquals(RunHeadline("路线运行中", "目标 5.10 公里", "设定配速 5:00 / 公里 · 循环"), runHeadline(RunState.RoutePlaying, 2, 12.0, mode, 5_100.0))
        assertEquals(RunHeadline("已暂停，停在当前位置", "2 个路线点", "点「继续移动」后才会继续沿路线前进"), runHeadline(RunState.RoutePaused, 2, 12.0, mode))
    }
}
