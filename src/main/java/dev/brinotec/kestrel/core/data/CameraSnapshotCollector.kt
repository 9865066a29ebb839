/*
 * Lets a consumer of camera snapshots receive raw preferences by converting each value before
 * passing it on, without any buffering.
 */
package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps [Preferences] to [CameraSnapshot] in a flow collector. */
class CameraSnapshotCollector(
    private val downstream: FlowCollector<CameraSnapshot>,
    private val prefs: KestrelPrefs,
) : FlowCollector<Preferences> {
    /**
     * The conversion runs on the collecting coroutine, and emit returns only after the downstream
     * collector has finished with the snapshot.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(prefs.toCamera(value))
}
