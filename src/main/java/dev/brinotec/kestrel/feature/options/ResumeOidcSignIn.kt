/*
 * Completes a pending OIDC login. On success it stores the session, resets the login form, runs a
 * sync and posts a message naming the user and the OIDC method.
 */
package dev.brinotec.kestrel.feature.options

import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository
import dev.brinotec.kestrel.core.cloud.CloudSession
import dev.brinotec.kestrel.core.cloud.CloudSyncRepository
import dev.brinotec.kestrel.core.cloud.OidcMethod

internal suspend fun resumeOidcSignIn(
    authRepository: CloudAuthRepository,
    syncRepository: CloudSyncRepository,
    cloudSession: MutableState<CloudSession?>,
    loginForm: MutableState<CloudLoginForm>,
    oidcMethod: MutableState<OidcMethod>,
    cloudMessage: MutableState<String?>,
) {
    // No pending OIDC login to complete
    val session = authRepository.resumeOidcLogin() ?: return
    // The session is set and the form cleared before syncing, so if the sync throws, the user
    // still stays signed in.
    cloudSession.value = session
    loginForm.value = CloudLoginForm()
    syncRepository.syncNow()
    cloudMessage.value = "Signed in as ${session.username} with ${oidcMethod.value.displayName}"
}
