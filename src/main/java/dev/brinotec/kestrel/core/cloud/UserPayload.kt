/*
 * Serializable user record; decoding needs both id and username, since neither has a default.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class UserPayload(
    val id: String,
    val username: String,
)
