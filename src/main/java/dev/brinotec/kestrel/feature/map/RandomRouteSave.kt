/*
 * Stores the random route's count and distance as last-used settings, and reports a persistence
 * failure through a Compose state.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.runtime.MutableState

import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.ui.components.PersistedActionResult
import dev.brinotec.kestrel.ui.components.runPersistedAction

/** 持久化随机路线的生成参数，失败时反馈持久化错误。 */
internal suspend fun saveRandomRouteSettings(
    prefs: KestrelPrefs,
    count: Int,
    meters: Double,
    operationError: MutableState<String?>,
) {
    val result = runPersistedAction(
        failureMessage = "预览已生成，但这次的生成参数没能保存为「上次使用」。",
    ) { prefs.setLastRandomRouteSettings(count, meters) }
    // Success leaves operationError unchanged, so an earlier message is not cleared here.
    if (result is PersistedActionResult.Failure) {
        operationError.value = result.message
    }
}
