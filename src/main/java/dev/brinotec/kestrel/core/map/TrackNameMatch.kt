/*
 * Records how well one running track's name matches a search query.
 */
package dev.brinotec.kestrel.core.map

import dev.brinotec.kestrel.core.location.RunningTrack

data class TrackNameMatch(
    val track: RunningTrack,
    val score: Int,
    val contradicted: Boolean,
)
