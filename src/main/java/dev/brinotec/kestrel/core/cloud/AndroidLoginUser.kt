/*
 * Serializable holder for one username string, with no other fields.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
data class AndroidLoginUser(
    val username: String
)
