/*
 * Runs a cloud sync right away and reports it; if syncNow throws, no message is posted.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudSyncRepository

internal suspend fun syncCloud(
    syncRepository: CloudSyncRepository,
    cloudMessage: MutableState<String?>,
) {
    syncRepository.syncNow()
    cloudMessage.value = "Sync complete"
}
