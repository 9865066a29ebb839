/*
 * Serializable record holding a challenge identifier with its retry delay and expiry, both in
 * whole seconds.
 */
package dev.brinotec.kestrel.core.phone

import kotlinx.serialization.Serializable

@Serializable
data class PhoneChallenge(
    val challengeId: String,
    val retryAfterSeconds: Int,
    val expiresInSeconds: Int,
)
