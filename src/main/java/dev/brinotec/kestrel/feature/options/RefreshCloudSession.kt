/*
 * Refreshes the cloud session and reports the outcome through either the error state or the
 * message state.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository
import dev.brinotec.kestrel.core.cloud.CloudSession

internal suspend fun refreshCloudSession(
    authRepository: CloudAuthRepository,
    cloudSession: MutableState<CloudSession?>,
    cloudError: MutableState<String?>,
    cloudMessage: MutableState<String?>,
) {
    val refreshedSession = authRepository.refreshSession()
    // Assigned before the null check, so a failed refresh also clears the current session while
    // raising the expiry error.
    cloudSession.value = refreshedSession
    if (refreshedSession == null) {
        cloudError.value = "Session expired. Please sign in again."
    } else {
        cloudMessage.value = "Session refreshed"
    }
}
