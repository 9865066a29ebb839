package dev.brinotec.kestrel.core.cloud

import kotlinx.coroutines.flow.Flow

internal class StateMapFlow(
    private val source: Flow<List<dev.brinotec.kestrel.core.library.db.SyncStateEntity>>,
) : Flow<CloudSyncState> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<CloudSyncState>) {
        // Each collect call subscribes to source anew; nothing is shared or cached.
        source.collect(StateMapCollector(collector))
    }
}
