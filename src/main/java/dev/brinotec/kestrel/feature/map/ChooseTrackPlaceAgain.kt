package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackSearchRepository

/** Reads the chosen place's tracks again through the search state. */
internal suspend fun chooseTrackPlaceAgain(
    state: TrackSearchState, repository: TrackSearchRepository, place: SearchPlace, onLocate: (LatLng) -> Unit,
) {
    // Same body as chooseTrackPlace; it adds no checks before state.choose.
    state.choose(repository, place, onLocate)
}
