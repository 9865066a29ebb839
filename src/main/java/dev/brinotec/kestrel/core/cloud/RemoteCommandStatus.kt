package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

/**
 * The outcome a command is acknowledged with; constants serialize by name.
 */
@Serializable
enum class RemoteCommandStatus {
    SUCCEEDED,
    FAILED,
}
