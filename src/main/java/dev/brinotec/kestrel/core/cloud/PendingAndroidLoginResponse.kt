/*
 * Serializable data pairing a status string with a retry delay in seconds.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class PendingAndroidLoginResponse(
    val retryAfterSeconds: Int,
    val status: String,
)
