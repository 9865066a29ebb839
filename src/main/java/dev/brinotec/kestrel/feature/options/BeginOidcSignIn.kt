/*
 * Opens browser-based OIDC sign-in by fetching an authorization URL from the repository and
 * viewing it with an ACTION_VIEW intent, then posts a status message.
 */
package dev.brinotec.kestrel.feature.options

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository

internal suspend fun beginOidcSignIn(
    authRepository: CloudAuthRepository,
    context: Context,
    cloudMessage: MutableState<String?>,
) {
    val authorizationUrl = authRepository.beginOidcLogin()
    // If the repository call throws, no browser opens and the message stays unchanged.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)),
    )
    cloudMessage.value = "Continue sign-in in your browser"
}
