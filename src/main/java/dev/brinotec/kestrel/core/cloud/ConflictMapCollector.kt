/*
 * Receives stored conflict rows and passes them on to a place-conflict collector.
 */
package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.db.SyncConflictEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ConflictMapCollector(
    private val collector: FlowCollector<List<CloudPlaceConflict>>,
    private val repository: CloudSyncRepository,
) : FlowCollector<List<SyncConflictEntity>> {
    override suspend fun emit(value: List<SyncConflictEntity>) {
        // Rows the repository maps to null are dropped, so the output list can be shorter than the
        // input.
        collector.emit(value.mapNotNull { repository.toPlaceConflict(it) })
    }
}
