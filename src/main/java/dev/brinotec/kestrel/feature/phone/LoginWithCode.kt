/*
 * Completes phone sign-in. It reads the entered phone, the pending challenge and the typed code,
 * and exchanges them for a session. It then persists and publishes that session and clears the
 * form state. Last, it refreshes billing status, showing a progress message and then a final
 * message.
 */
package dev.brinotec.kestrel.feature.phone

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.brinotec.kestrel.core.billing.BillingClient
import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneChallenge
import dev.brinotec.kestrel.core.phone.PhoneSession
import dev.brinotec.kestrel.core.phone.PhoneSessionStore

internal suspend fun loginWithCode(
    client: PhoneAuthClient,
    store: PhoneSessionStore,
    context: Context,
    phoneState: MutableState<String>,
    challengeState: MutableState<PhoneChallenge?>,
    codeState: MutableState<String>,
    sessionState: MutableState<PhoneSession?>,
    messageState: MutableState<String>,
) {
    val phone = phoneState.value
    // requireNotNull throws IllegalArgumentException when no challenge is pending, so a code must
    // be sent first; nothing has changed by then.
    val challenge = requireNotNull(challengeState.value).challengeId
    val code = codeState.value
    val signedIn = client.login(phone, challenge, code)
    store.save(signedIn)
    sessionState.value = signedIn
    challengeState.value = null
    codeState.value = ""
    phoneState.value = ""
    messageState.value = "登录成功，正在同步福利"
    // The progress message stays until status returns; if status throws, the session is already
    // saved and the form already cleared.
    BillingClient(context).status()
    messageState.value = "登录成功，福利状态已同步"
}
