package dev.brinotec.kestrel.core.cloud

/**
 * Read-only source of the device's current playback state.
 */
fun interface RemotePlaybackStateProvider {
    /**
     * As a fun interface, this can be supplied as a lambda.
     */
    fun current(): RemotePlaybackState
}
