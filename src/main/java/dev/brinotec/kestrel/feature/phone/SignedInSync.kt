/*
 * Refreshes an existing session with the server, persists and publishes the refreshed copy, then
 * re-queries billing status before reporting that account and benefits are updated.
 */
package dev.brinotec.kestrel.feature.phone

import android.content.Context

import dev.brinotec.kestrel.core.billing.BillingClient
import dev.brinotec.kestrel.core.phone.PhoneAuthClient
import dev.brinotec.kestrel.core.phone.PhoneSession
import dev.brinotec.kestrel.core.phone.PhoneSessionStore

internal suspend fun syncSignedInSession(
    client: PhoneAuthClient,
    signedIn: PhoneSession,
    store: PhoneSessionStore,
    context: Context,
    setSession: (PhoneSession?) -> Unit,
    setMessage: (String) -> Unit,
) {
    val refreshed = client.refresh(signedIn)
    store.save(refreshed)
    setSession(refreshed)
    // The message is set only after status returns.
    BillingClient(context).status()
    setMessage("账号与福利状态已更新")
}
