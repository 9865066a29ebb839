/*
 * Saves the edited API base URL through the auth repository and confirms the save with a status
 * message.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository

internal suspend fun saveApiBaseUrl(
    authRepository: CloudAuthRepository,
    apiBaseUrl: MutableState<String>,
    cloudMessage: MutableState<String?>,
) {
    authRepository.setCloudApiBaseUrl(apiBaseUrl.value)
    cloudMessage.value = "Saved API base URL"
}
