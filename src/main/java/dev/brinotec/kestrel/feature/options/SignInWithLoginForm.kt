/*
 * Signs in with username, password and a one-time code, picking recovery-code or TOTP login from
 * the form flag, then stores the session, resets the form, syncs and reports the user.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository
import dev.brinotec.kestrel.core.cloud.CloudSession
import dev.brinotec.kestrel.core.cloud.CloudSyncRepository

internal suspend fun signInWithLoginForm(
    authRepository: CloudAuthRepository,
    syncRepository: CloudSyncRepository,
    loginForm: MutableState<CloudLoginForm>,
    cloudSession: MutableState<CloudSession?>,
    cloudMessage: MutableState<String?>,
) {
    // Both branches pass the same oneTimeCode field, and only useRecoveryCode decides whether it
    // is sent as a recovery code or a TOTP.
    val session = if (loginForm.value.useRecoveryCode) {
        authRepository.loginWithRecoveryCode(
            loginForm.value.username,
            loginForm.value.password,
            loginForm.value.oneTimeCode,
        )
    } else {
        authRepository.loginWithTotp(
            loginForm.value.username,
            loginForm.value.password,
            loginForm.value.oneTimeCode,
        )
    }
    cloudSession.value = session
    loginForm.value = CloudLoginForm()
    syncRepository.syncNow()
    cloudMessage.value = "Signed in as ${session.username}"
}
