/*
 * Lists the playback states; kotlinx serialization encodes each one by its constant name.
 */
package dev.brinotec.kestrel.core.cloud

import kotlinx.serialization.Serializable

@Serializable
enum class RemotePlaybackState {
    IDLE,
    SINGLE,
    ROUTE,
    PAUSED,
}
