package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.RunningTrack

/**
 * Equality is structural: two matches with the same track, score and flag compare equal.
 */
public data class TrackNameMatch(
    public val track: RunningTrack,
    public val score: Int,
    public val contradicted: Boolean,
)
