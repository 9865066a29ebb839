/*
 * Serializable phone session: API base URL, access token, expiry string and account.
 */
package dev.brinotec.kestrel.core.phone

import kotlinx.serialization.Serializable

@Serializable
data class PhoneSession(
    val apiBaseUrl: String,
    val accessToken: String,
    val expiresAt: String,
    val account: PhoneAccount,
)
