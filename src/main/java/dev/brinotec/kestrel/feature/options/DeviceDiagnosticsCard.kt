/*
 * Shows a card that runs a device check when the button is pressed and reports network,
 * precise-location permission and GPS status, with an expandable list of satellite, location-age
 * and step-sensor details. Pressing the button clears the old error, marks the card busy and calls
 * readDeviceDiagnostics in the composition's coroutine scope. The remembered result, busy flag and
 * error message decide what the card shows, and each error change is passed to onError.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import dev.brinotec.kestrel.core.diagnostics.DeviceDiagnostics
import dev.brinotec.kestrel.core.diagnostics.readDeviceDiagnostics
import dev.brinotec.kestrel.ui.components.KestrelCard
import dev.brinotec.kestrel.ui.components.KestrelSectionHeader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun DeviceDiagnosticsCard(
    visible: Boolean = true,
    onChecked: () -> Unit = {},
    onError: (String?) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful check, and a failed check leaves the last result on
    // screen.
    var result by remember { mutableStateOf<DeviceDiagnostics?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDetails by remember { mutableStateOf(false) }
    // Reports every change of the error, including when it is cleared.
    LaunchedEffect(error) {
        onError(error)
    }

    // The state above is kept while the card is hidden, so showing the card again brings back the
    // last result.
    if (visible) KestrelCard {
        KestrelSectionHeader("网络、定位与计步检查", subtitle = "分别检查联网、位置、卫星和传感器")
        OutlinedButton(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    try {
                        result = readDeviceDiagnostics(context)
                        // Called only after a read succeeds, never on failure.
                        onChecked()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled check ends quietly instead
                        // of showing the failure message.
                        throw e
                    } catch (_: Exception) {
                        error = "读取设备状态失败，请重试"
                    } finally {
                        // Runs on success, failure and cancellation, so the button is always
                        // enabled again.
                        busy = false
                    }
                }
            },
            enabled = !busy,
        ) {
            Text(if (busy) "正在观察，约 8 秒…" else "检查这台设备")
        }
        // A local copy lets the null check smart-cast the delegated state.
        val state = result
        if (state != null) {
            Text("网络连接：${if (state.networkConnected) "已连接" else "未连接"}")
            Text("精确定位权限：${if (state.precisePermission) "已允许" else "未允许，请在系统设置授权"}")
            Text("GPS 开关：${if (state.gpsEnabled) "已打开" else "未打开"}")
            TextButton(
                onClick = { showDetails = !showDetails },
            ) { Text(if (showDetails) "收起详细结果" else "详细结果") }
            if (showDetails) DiagnosticDetails(state)
        }
        error?.let { Text(it) }
    }
}

/**
 * A clock anomaly takes priority over the age. For example, an age of 12 with mockLocation true
 * adds the mock marker after "12 秒"; a null mockLocation adds nothing.
 */
private fun locationAgeDescription(state: DeviceDiagnostics): String = when {
    state.clockAnomaly -> "设备上报的位置时间戳异常，此条位置不能用于判断新鲜度"
    state.locationAgeSeconds != null -> {
        val mocked = if (state.mockLocation == true) "（模拟位置）" else ""
        "最新 GPS 位置距今 ${state.locationAgeSeconds} 秒$mocked"
    }
    else -> "尚无可读取的 GPS 位置"
}

@Composable
private fun DiagnosticDetails(state: DeviceDiagnostics) {
    Text("系统互联网验证：${if (state.internetValidated) "通过" else "尚未通过"}")
    Text("网络验证通过不代表地图或学校平台当前可访问，仍需实际请求验证。")
    // If only the satellite count is known, satellitesUsed is shown as 0.
    Text(state.satelliteCount?.let {
        "可见卫星 $it，参与定位 ${state.satellitesUsed ?: 0}"
    } ?: "本次未收到卫星状态，不能判定真实 GPS 信号强弱")
    state.satelliteMaxCn0?.let {
        Text("最高卫星载噪比 $it dB-Hz；收到 ${state.satelliteCallbacks} 次状态更新")
    }
    Text(locationAgeDescription(state))
    Text("硬件计步器：${if (state.stepCounter) "有" else "无"}；单步传感器：${if (state.stepDetector) "有" else "无"}")
    Text("加速度传感器：${if (state.accelerometer) "有，仍需真实运动数据" else "无"}")
    // An accelerometer alone does not stop this warning.
    if (!state.stepCounter && !state.stepDetector) {
        Text("这台设备没有硬件计步传感器，不能据此验证真实步数。")
    }
    Text("位置正常更新不代表卫星信号良好，也不会自动产生步数。此处不修改其他应用的计步数据。")
}
