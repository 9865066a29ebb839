package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackSearchRepository

/** Chooses a listed place through the search state. */
internal suspend fun chooseTrackPlace(
    state: TrackSearchState, repository: TrackSearchRepository, place: SearchPlace, onLocate: (LatLng) -> Unit,
) {
    // Passes every argument unchanged to state.choose, exactly as chooseTrackPlaceAgain does.
    state.choose(repository, place, onLocate)
}
