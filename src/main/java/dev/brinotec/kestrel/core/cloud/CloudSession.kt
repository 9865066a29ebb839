package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * A signed-in cloud session. A refresh keeps [sessionId] and replaces both tokens.
 */
@Serializable
data class CloudSession(
    val sessionId: String,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
)
