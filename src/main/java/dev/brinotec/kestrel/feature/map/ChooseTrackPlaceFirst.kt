package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackSearchRepository

/** Chooses the given place through the search state. */
internal suspend fun chooseTrackPlaceFirst(
    state: TrackSearchState, repository: TrackSearchRepository, place: SearchPlace, onLocate: (LatLng) -> Unit,
) {
    // Passes every argument unchanged to state.choose, exactly as chooseTrackPlaceSecond does.
    state.choose(repository, place, onLocate)
}
