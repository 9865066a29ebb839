/*
 * Maps a flow of sync state rows to a flow of CloudSyncState, producing one state for each emitted
 * list.
 */
package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.db.SyncStateEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StateMapFlow(
    private val source: Flow<List<SyncStateEntity>>,
) : Flow<CloudSyncState> {
    override suspend fun collect(collector: FlowCollector<CloudSyncState>) {
        source.collect(StateMapCollector(collector))
    }
}
