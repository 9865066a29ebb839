package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackSearchRepository

/** Chooses the given place through the search state. */
internal suspend fun chooseTrackPlaceSecond(
    state: TrackSearchState, repository: TrackSearchRepository, place: SearchPlace, onLocate: (LatLng) -> Unit,
) {
    // Same body as chooseTrackPlaceFirst; it adds no checks before state.choose.
    state.choose(repository, place, onLocate)
}
