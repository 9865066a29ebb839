/*
 * Signs out on the server, then clears the stored session and resets session, challenge and code
 * through the caller's setters before showing a signed-out message.
 */
package dev.brinotec.kestrel.feature.phone

import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneChallenge
import dev.brinotec.kestrel.core.phone.PhoneSession
import dev.brinotec.kestrel.core.phone.PhoneSessionStore

internal suspend fun logoutSession(
    client: PhoneAuthClient,
    signedIn: PhoneSession,
    store: PhoneSessionStore,
    setSession: (PhoneSession?) -> Unit,
    setChallenge: (PhoneChallenge?) -> Unit,
    setCode: (String) -> Unit,
    setMessage: (String) -> Unit,
) {
    // If logout throws, the stored and UI state stay untouched.
    client.logout(signedIn)
    store.clear()
    setSession(null)
    setChallenge(null)
    setCode("")
    setMessage("已退出登录")
}
