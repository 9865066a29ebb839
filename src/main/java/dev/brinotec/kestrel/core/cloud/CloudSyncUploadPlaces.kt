/*
 * Applies a server upload response to local sync storage, matching uploaded entries and conflicts
 * against the pending changes that were sent.
 */
package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.db.PendingSyncChangeEntity
import dev.brinotec.kestrel.core.library.db.SyncStateEntity

/**
 * Apply an upload response: handle uploaded entries, persist conflicts and record the first failure.
 */
internal suspend fun CloudSyncRepository.applyUploadPlaceResponse(
    response: CloudSyncUploadResponse,
    pendingChanges: List<PendingSyncChangeEntity>,
) {
    // Every uploaded entry and every conflict receives the full pending list to look up its
    // change.
    response.uploaded.forEach { uploaded ->
        applyUploadedPlace(pendingChanges, uploaded)
    }
    response.conflicts.forEach { conflict ->
        persistConflict(pendingChanges, conflict)
    }
    // Only the first failure's message is stored, under KEY_LAST_ERROR; an empty failure list
    // leaves any earlier error as it was.
    if (response.failed.isNotEmpty()) {
        dao.upsertSyncStates(
            listOf(
                SyncStateEntity(
                    KEY_LAST_ERROR,
                    response.failed.first().message,
                ),
            ),
        )
    }
}
