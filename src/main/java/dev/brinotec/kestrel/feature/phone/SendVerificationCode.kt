/*
 * Requests an SMS code for the entered phone, stores the returned challenge, sets a resend
 * deadline and clears any previously typed code.
 */
package dev.brinotec.kestrel.feature.phone

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneChallenge

internal suspend fun sendVerificationCode(
    client: PhoneAuthClient,
    phoneState: MutableState<String>,
    challengeState: MutableState<PhoneChallenge?>,
    retryAtMillisState: MutableLongState,
    codeState: MutableState<String>,
    messageState: MutableState<String>,
) {
    val phone = phoneState.value
    val challenge = client.sendCode(phone)
    challengeState.value = challenge
    // The deadline uses the monotonic boot clock, so wall-clock changes don't shift it; clamping
    // turns 0 into now+1000 ms and 7200 into now+3,600,000 ms.
    retryAtMillisState.longValue = SystemClock.elapsedRealtime() +
        challenge.retryAfterSeconds.coerceIn(1, 3600) * 1000L
    codeState.value = ""
    messageState.value = "验证码已发送，请查看短信"
}
