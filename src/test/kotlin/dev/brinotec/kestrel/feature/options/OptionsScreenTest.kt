/*
 * Checks the settings screen. Each edit in the advanced group must be written to KestrelPrefs. The
 * device self-check must read network, permission, GPS, satellite and step-sensor state from
 * shadowed system services. The group summary functions must build the expected texts. waitKept
 * polls a prefs flow until it gives the expected value, because saving happens after each click
 * returns. Buttons with the same label are told apart by index, so the tests depend on their order
 * on screen.
 */
package dev.brinotec.kestrel.feature.options

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.core.data.MapLinkSettings
import dev.brinotec.kestrel.core.data.MockPlaybackSettings
import dev.brinotec.kestrel.core.data.RandomRoutePreference
import dev.brinotec.kestrel.core.data.StartupPreference
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class OptionsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because compose.activity only exists once the rule has launched the activity.
     */
    private val prefs by lazy { KestrelPrefs(compose.activity) }

    /**
     * index picks among nodes sharing a label, such as the several 修改 buttons.
     */
    private fun click(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /**
     * Reads the flow's current value on each poll until it equals expected or 5 s pass.
     */
    private fun <T> waitKept(flow: Flow<T>, expected: T) = compose.waitUntil(5_000) { runBlocking { flow.first() } == expected }

    private fun openSettings() = compose.onNode(hasText("设置") and isSelectable()).performClick()

    @Test
    fun advancedSectionsKeepEachEdit() {
        // The favorite mode with the id fav-1 is stored before the screen opens, which makes the
        // 选定的收藏 row show.
        runBlocking { prefs.setStartupPreference(StartupPreference(StartupPreference.Mode.Favorite, "fav-1")) }
        openSettings()
        click("展开", 1) // 进阶设置 (连接与诊断 comes first)
        compose.onNodeWithText("选定的收藏").assertExists()

        click("修改", 0)
        click("当前位置") // choosing a plain mode drops the favorite's id
        waitKept(prefs.startupPreference, StartupPreference(StartupPreference.Mode.Current))
        val library = LibraryRepository.get(compose.activity)
        // Added while the section is open, so the picker must show the new favorite when it is
        // reopened.
        runBlocking { library.addPlace("东操场", 30.51, 114.42) }
        click("修改", 0)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("东操场").fetchSemanticsNodes().isNotEmpty() }
        click("东操场")
        // Reads back the only favorite's id so that the stored preference can be compared with it.
        val id = runBlocking { library.items(FavoritesSortMode()).first().single().item.id }
        waitKept(prefs.startupPreference, StartupPreference(StartupPreference.Mode.Favorite, id))

        click("修改", 1)
        type("地点搜索地址", "http://127.0.0.1:18481")
        type("地图数据地址", "http://127.0.0.1:18482")
        click("保存")
        waitKept(prefs.mapLinks, MapLinkSettings("http://127.0.0.1:18481", "http://127.0.0.1:18482"))

        click("修改", 2)
        type("点数", "12")
        type("间距（米）", "150")
        click("保存")
        waitKept(prefs.randomRoutePreference, RandomRoutePreference(12, 150.0))
        // The summary line must show the new count and spacing.
        compose.onNodeWithText("12 个点，间距 150 米").assertExists()

        click("修改", 3)
        // 300 is above the allowed range.
        type("保存间隔（秒）", "300")
        click("保存")
        waitKept(prefs.mockPlaybackSettings, MockPlaybackSettings(60)) // clamped to 1–60
        // The summary must use the stored value, not the typed one.
        compose.onNodeWithText("每 60 秒保存一次").assertExists()
    }

    @Test
    fun selfCheckReadsTheDevice() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped now, so it reads as 8 seconds old after the looper is advanced 8 s.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Only the hardware step counter is added, so the single-step sensor reads as absent.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        openSettings()
        click("展开", 0) // 连接与诊断
        click("检查这台设备")
        compose.waitForIdle()
        // Two GPS satellites, with signal 41 and 22 dB-Hz, and only the first used in the fix.
        // This gives 2 visible, 1 used, a top of 41.0 and one status update.
        locations.simulateGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 41f, 30f, 90f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 22f, 10f, 180f, true, true, false, false, 0f, false, 0f)
            .build())
        // Advances the main looper 8 s, which ages the fix to match 最新 GPS 位置距今 8 秒.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        compose.waitForIdle()
        listOf("网络连接：已连接", "精确定位权限：已允许", "GPS 开关：已打开").forEach { compose.onNodeWithText(it).assertExists() }
        click("详细结果")
        listOf(
            "可见卫星 2，参与定位 1",
            "最高卫星载噪比 41.0 dB-Hz；收到 1 次状态更新",
            "最新 GPS 位置距今 8 秒",
            "硬件计步器：有；单步传感器：无",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        click("收起", 1)
        // After collapsing, the group summary must be the deviceChecked form.
        compose.onNodeWithText(connectionGroupSummary(deviceChecked = true)).assertExists()
    }

    @Test
    fun groupSummaries() {
        assertEquals("启动方式 · 地图链接 · 路线生成 · 进度恢复", advancedGroupSummary())
        // An empty list gives an empty summary with no separators.
        assertEquals("", advancedGroupSummary(emptyList()))
        assertEquals("未登录 · 里程待刷新 · 无月卡", accountGroupSummary(null, null, false))
        // 3.456 km is shown rounded to 3.46.
        assertEquals("138****0000 · 剩余 3.46 公里 · 月卡有效", accountGroupSummary("138****0000", 3.456, true))
        assertEquals("云同步、远程控制与设备自检", connectionGroupSummary(false))
    }
}
