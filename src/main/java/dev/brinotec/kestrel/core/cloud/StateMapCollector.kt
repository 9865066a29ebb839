/*
 * Converts each emitted list of stored sync state rows into a single CloudSyncState and forwards
 * it downstream.
 */
package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.db.SyncStateEntity
import kotlinx.coroutines.flow.FlowCollector

internal class StateMapCollector(
    private val collector: FlowCollector<CloudSyncState>,
) : FlowCollector<List<SyncStateEntity>> {
    override suspend fun emit(value: List<SyncStateEntity>) {
        collector.emit(value.toCloudSyncState())
    }
}
