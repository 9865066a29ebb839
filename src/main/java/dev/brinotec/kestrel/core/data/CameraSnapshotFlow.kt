/*
 * Wraps a preferences flow as a snapshot flow, with each value converted through
 * CameraSnapshotCollector.
 */
package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a [Preferences] flow to [CameraSnapshot]. */
class CameraSnapshotFlow(
    private val source: Flow<Preferences>,
    private val prefs: KestrelPrefs,
) : Flow<CameraSnapshot> {
    override suspend fun collect(collector: FlowCollector<CameraSnapshot>) {
        // Each collect call starts its own collection of source, so separate collectors don't
        // share any state.
        source.collect(CameraSnapshotCollector(collector, prefs))
    }
}
