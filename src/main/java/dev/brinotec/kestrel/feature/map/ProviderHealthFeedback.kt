/*
 * Turns the mock location provider's health into on-map feedback. ProviderHealthFeedback shows
 * nothing for Healthy. For other statuses it asks providerHealthMessage for text and shows it as
 * an error card, and it adds a retry button only after a failed cleanup.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import dev.brinotec.kestrel.core.location.MockProviderHealth
import dev.brinotec.kestrel.core.location.MockProviderStatus
import dev.brinotec.kestrel.ui.components.MapFeedbackCard

@Composable
fun ProviderHealthFeedback(
    health: MockProviderHealth,
    operationPending: Boolean,
    onStop: () -> Unit,
) {
    // Returning here means this composable never shows the Healthy text from
    // providerHealthMessage.
    if (health.status == MockProviderStatus.Healthy) return
    providerHealthMessage(health)?.let { message ->
        MapFeedbackCard(
            message = message,
            isError = true,
        )
    }
    // The retry calls onStop again and stays disabled while operationPending is true.
    if (health.status == MockProviderStatus.CleanupFailed) {
        TextButton(
            onClick = onStop,
            enabled = !operationPending,
        ) { Text("再次停止") }
    }
}

fun providerHealthMessage(health: MockProviderHealth): String? =
    when (health.status) {
        // Stopped maps to null, so no card is drawn.
        MockProviderStatus.Stopped -> null
        MockProviderStatus.Healthy -> "定位已写入 Android，接收应用的结果需单独核验。"
        MockProviderStatus.Degraded -> "部分定位写入失败，请检查模拟定位权限。"
        MockProviderStatus.Failed -> "Android 未收到定位更新，请检查权限后重试。"
        MockProviderStatus.CleanupFailed -> "路线已停止，但定位未完全恢复，请重试停止。"
    }
