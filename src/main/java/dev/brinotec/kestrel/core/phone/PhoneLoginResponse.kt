/*
 * Serializable login result that pairs an access token and its expiry, kept as a String, with a
 * PhoneAccount.
 */
package dev.brinotec.kestrel.core.phone

import kotlinx.serialization.Serializable

@Serializable
data class PhoneLoginResponse(
    val accessToken: String,
    val expiresAt: String,
    val account: PhoneAccount,
)
