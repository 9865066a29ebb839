package dev.brinotec.kestrel.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the raw [Keys.MOCK_PLAYBACK_SETTINGS] string for each preferences value. */
class MockPlaybackKeyFlow(private val source: Flow<Preferences>) : Flow<String?> {
    /**
     * Each collect starts a fresh collection of source; equal strings are not filtered here.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(MockPlaybackKeyCollector(collector))
    }
}
