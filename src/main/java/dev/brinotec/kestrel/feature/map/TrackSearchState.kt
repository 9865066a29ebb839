/*
 * Holds the observable state of a track search screen and fills it from a TrackSearchRepository in
 * one of two flows: resolve works from the typed query, while choose works from a place the user
 * picked. Both flows run inside request, which manages the loading and error flags, and both call
 * reset first. Each outcome either selects a single track through select, asks the user to pick
 * from a list, or leaves an error message. Every successful selection calls onLocate so the caller
 * can move the map.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackChoice
import dev.brinotec.kestrel.core.map.TrackResolution
import dev.brinotec.kestrel.core.map.TrackSearchRepository
import dev.brinotec.kestrel.core.map.chooseTrack

import java.util.concurrent.CancellationException

internal class TrackSearchState {
    var query by mutableStateOf("")
    var places by mutableStateOf(emptyList<SearchPlace>())
    var tracks by mutableStateOf(emptyList<RunningTrack>())
    var selectedPlace by mutableStateOf<SearchPlace?>(null)
    var selectedTrack by mutableStateOf<RunningTrack?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Holds the basis text that comes with a confident pick. It stays null when the user has to
     * choose or when no track was found.
     */
    var basis by mutableStateOf<String?>(null)
    var needsChoice by mutableStateOf(false)

    suspend fun resolve(
        repository: TrackSearchRepository,
        onLocate: (LatLng) -> Unit,
    ) = request {
        // reset leaves query, loading and error alone. request has already cleared error before
        // this runs.
        reset()
        when (val resolution = repository.resolve(query)) {
            is TrackResolution.Resolved -> {
                selectedPlace = resolution.place
                tracks = resolution.candidates
                basis = resolution.basis
                // tracks is assigned before select, so select can swap the renamed copy into the
                // candidate list.
                select(resolution.track, onLocate)
            }

            is TrackResolution.Located -> {
                selectedPlace = resolution.place
                error = resolution.note
                // Here a place was found but no track, so the map centres on the place and the
                // note is shown as the error.
                onLocate(resolution.place.point)
            }

            is TrackResolution.Choose -> {
                selectedPlace = resolution.place
                tracks = resolution.tracks
                needsChoice = true
                error = resolution.reason
            }

            is TrackResolution.Places -> {
                places = resolution.places
                error = "这些地点附近没读到可用的闭合跑道。换一个更具体的操场名，或选下面的地点再看。"
            }

            TrackResolution.Empty -> {
                error = "没有找到这个名字。试试加上城市或完整校名，例如「武汉 华中科技大学 西操场」。"
            }
        }
    }

    fun select(
        track: RunningTrack,
        onLocate: (LatLng) -> Unit,
    ) {
        // An unnamed track is shown under the selected place's name, if there is one.
        val displayTrack = if (track.name == "未命名跑道") {
            selectedPlace?.name
                ?.takeIf(String::isNotBlank)
                ?.let { track.copy(name = "$it · 跑道") }
                ?: track
        } else {
            track
        }
        selectedTrack = displayTrack
        // Candidates are matched by id. If the track is not in tracks, the list stays unchanged.
        tracks = tracks.map { if (it.id == track.id) displayTrack else it }
        needsChoice = false
        // Uses the original track's center. copy only changed the name, so the center is the same.
        onLocate(track.center)
    }

    private fun reset() {
        places = emptyList()
        tracks = emptyList()
        selectedPlace = null
        selectedTrack = null
        basis = null
        needsChoice = false
    }

    suspend fun choose(
        repository: TrackSearchRepository,
        place: SearchPlace,
        onLocate: (LatLng) -> Unit,
    ) = request {
        reset()
        selectedPlace = place
        // If this call throws, request sets the failure message, and the state keeps only the
        // selected place.
        tracks = repository.tracks(place)
        when (
            val choice = chooseTrack(
                query = query,
                center = place.point,
                candidates = tracks,
            )
        ) {
            is TrackChoice.Confident -> {
                basis = choice.basis
                select(choice.track, onLocate)
            }

            is TrackChoice.NeedsChoice -> {
                tracks = choice.tracks
                needsChoice = true
                error = choice.reason
            }

            TrackChoice.None -> {
                error = "这里没有可用的闭合跑道数据。请换一个操场；不会自动猜测路线。"
            }
        }
    }

    // Runs a load with the loading flag set; ordinary failures become an error message, cancellation propagates.
    private suspend fun request(action: suspend () -> Unit) {
        loading = true
        error = null
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Rethrown so that a cancelled coroutine is not shown to the user as a network
            // failure.
            throw cancelled
        } catch (failure: Exception) {
            error = "地图数据加载失败，请检查网络后重试"
        } finally {
            // Runs on success, failure and cancellation alike, so loading is never left stuck at
            // true.
            loading = false
        }
    }
}
