package dev.brinotec.kestrel.core.data

import kotlinx.coroutines.flow.FlowCollector

/** Maps a stored settings string to [MockPlaybackSettings] in a flow collector. */
class MockPlaybackDecodeCollector(
    private val downstream: FlowCollector<MockPlaybackSettings>,
    private val prefs: KestrelPrefs,
) : FlowCollector<String?> {
    /**
     * Null input is also decoded, so every upstream value yields one settings emission.
     */
    override suspend fun emit(value: String?) = downstream.emit(decodeMockPlaybackSettings(value, prefs.json))
}
