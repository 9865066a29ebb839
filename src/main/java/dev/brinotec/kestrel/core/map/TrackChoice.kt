/*
 * Result of selecting a running track: no track, one track with its basis, or several candidate
 * tracks with a reason.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.RunningTrack

sealed interface TrackChoice {
    data object None : TrackChoice
    data class Confident(val track: RunningTrack, val basis: String) : TrackChoice
    data class NeedsChoice(val tracks: List<RunningTrack>, val reason: String) : TrackChoice
}
