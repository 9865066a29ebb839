/*
 * Turns a flow of stored conflict rows into a flow of place conflicts by converting each emitted
 * list.
 */
package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.db.SyncConflictEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConflictMapFlow(
    private val source: Flow<List<SyncConflictEntity>>,
    private val repository: CloudSyncRepository,
) : Flow<List<CloudPlaceConflict>> {
    override suspend fun collect(collector: FlowCollector<List<CloudPlaceConflict>>) {
        // Each collect subscribes to source again, wrapping the downstream collector so that every
        // list is converted.
        source.collect(ConflictMapCollector(collector, repository))
    }
}
