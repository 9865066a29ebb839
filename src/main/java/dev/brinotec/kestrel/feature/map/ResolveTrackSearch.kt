package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.map.TrackSearchRepository

/** Resolves the search through the search state. */
internal suspend fun resolveTrackSearch(
    state: TrackSearchState, repository: TrackSearchRepository, onLocate: (LatLng) -> Unit,
) {
    // Suspends until state.resolve returns; onLocate is forwarded without wrapping.
    state.resolve(repository, onLocate)
}
