package dev.brinotec.kestrel.core.cloud

internal class StateMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<CloudSyncState>,
) : kotlinx.coroutines.flow.FlowCollector<List<dev.brinotec.kestrel.core.library.db.SyncStateEntity>> {
    override suspend fun emit(value: List<dev.brinotec.kestrel.core.library.db.SyncStateEntity>) {
        // Each emitted list of sync-state rows becomes exactly one CloudSyncState.
        collector.emit(value.toCloudSyncState())
    }
}
