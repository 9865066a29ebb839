package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps [Preferences] to the stored [Keys.MOCK_PLAYBACK_SETTINGS] string in a flow collector. */
class MockPlaybackKeyCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    /**
     * An absent key yields null, which is passed downstream rather than skipped.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[Keys.MOCK_PLAYBACK_SETTINGS])
}
