package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.RunningTrack

/**
 * Sealed, so a when over these five outcomes can be exhaustive without an else branch, and adding
 * a case forces such callers to handle it.
 */
public sealed interface TrackResolution {
    public data object Empty : TrackResolution

    public data class Resolved(
        val place: SearchPlace,
        val track: RunningTrack,
        val candidates: List<RunningTrack>,
        val basis: String,
    ) : TrackResolution

    public data class Choose(
        val place: SearchPlace,
        val tracks: List<RunningTrack>,
        val reason: String,
    ) : TrackResolution

    public data class Places(
        val places: List<SearchPlace>,
    ) : TrackResolution

    public data class Located(
        val place: SearchPlace,
        val note: String,
    ) : TrackResolution
}
