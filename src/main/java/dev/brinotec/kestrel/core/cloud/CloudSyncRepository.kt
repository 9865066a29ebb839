package dev.brinotec.kestrel.core.cloud

import dev.brinotec.kestrel.core.library.CloudPlaceUploadChangeTypes
import dev.brinotec.kestrel.core.library.LibraryItemKind
import dev.brinotec.kestrel.core.library.Place
import dev.brinotec.kestrel.core.library.db.LibraryDao
import dev.brinotec.kestrel.core.library.db.LibraryItemEntity
import dev.brinotec.kestrel.core.library.db.PendingSyncChangeEntity
import dev.brinotec.kestrel.core.library.db.PlaceEntity
import dev.brinotec.kestrel.core.library.db.SyncConflictEntity
import dev.brinotec.kestrel.core.library.db.SyncStateEntity
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

private const val KEY_CURSOR = "cloud_sync_cursor"
private const val KEY_LAST_SYNC_AT = "cloud_last_sync_at"
internal const val KEY_LAST_ERROR = "cloud_last_error"

/** Rows that match the cloud's copy. */
private const val SYNCED = "SYNCED"

/** A new random id. */
internal fun randomUuid(): String = UUID.randomUUID().toString()

/** The sync bookkeeping the cloud card shows; null where nothing is stored yet. */
data class CloudSyncState(val cursor: String? = null, val lastSyncAt: String? = null, val lastError: String? = null)

/** Reads the `sync_state` rows by key; a blank error is none. */
internal fun List<SyncStateEntity>.toCloudSyncState(): CloudSyncState {
    val values = associate { it.key to it.value }
    return CloudSyncState(values[KEY_CURSOR], values[KEY_LAST_SYNC_AT], values[KEY_LAST_ERROR]?.ifBlank { null })
}

/**
 * The cloud sync of the favorites: pulls the cloud's places, library items and deletions
 * into the library, then uploads the place changes the library queued. Every call goes through
 * [withAuthorizedSession] with the session stored at that moment.
 */
class CloudSyncRepository(
    internal val dao: LibraryDao,
    private val sessions: CloudSyncSessionProvider,
    private val api: CloudSyncApi,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = RandomUuidFunction,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The cursor, last sync time and last error, again after every change. */
    val syncState: Flow<CloudSyncState> = StateMapFlow(dao.observeSyncStates())

    /** The stored conflicts of place changes. */
    val conflicts: Flow<List<CloudPlaceConflict>> = ConflictMapFlow(dao.observeSyncConflicts(), this)

    /** How many local changes wait for upload. */
    val pendingCount: Flow<Int> = dao.observePendingSyncChangeCount()

    /**
     * Bootstraps when there is no cursor, else applies the changes since it; then uploads the
     * queued place changes. A thrown error is kept as the last error before it goes on.
     */
    suspend fun syncNow() {
        try {
            val cursor = syncState.first().cursor
            val next = if (cursor == null) {
                val bootstrap = authorized { api.bootstrap(it) }
                applyPulled(bootstrap.places, bootstrap.libraryItems, emptyList())
                bootstrap.syncCursor to bootstrap.serverTime
            } else {
                val changes = authorized { api.getChanges(it, cursor) }
                applyPulled(changes.places, changes.libraryItems, changes.deletions)
                changes.syncCursor to changes.serverTime
            }
            dao.upsertSyncStates(
                listOf(SyncStateEntity(KEY_CURSOR, next.first), SyncStateEntity(KEY_LAST_SYNC_AT, next.second), SyncStateEntity(KEY_LAST_ERROR, "")),
            )
            val pending = dao.getPendingSyncChanges()
            if (pending.isEmpty()) return
            val request = CloudSyncUploadRequest(
                pending.map { CloudSyncUploadRequest.Change(it.clientMutationId, it.type, it.baseVersion, json.decodeFromString<Place>(it.payloadJson)) },
            )
            applyUploadPlaceResponse(authorized { api.upload(it, request) }, pending)
        } catch (error: Exception) {
            if (error !is CancellationException) {
                dao.upsertSyncStates(listOf(SyncStateEntity(KEY_LAST_ERROR, error.message ?: error.toString())))
            }
            throw error
        }
    }

    private suspend fun <T> authorized(call: suspend (String) -> T): T {
        val session = checkNotNull(sessions.currentSession()) { "Sign in to the cloud to sync" }
        return withAuthorizedSession(sessions, session) { call(it.accessToken) }
    }

    /** Cloud places and place items are matched by remote id, else added; deleted places go with their items. */
    private suspend fun applyPulled(
        places: List<CloudPlacePayload>,
        items: List<CloudLibraryItemPayload>,
        deletions: List<CloudDeletionPayload>,
    ) {
        val now = clock()
        // A place deleted here whose delete still waits for upload is not put back.
        val deleting = dao.getPendingSyncChanges().filter { it.type == CloudPlaceUploadChangeTypes.DELETE }
            .mapNotNull { json.decodeFromString<Place>(it.payloadJson).remoteId }
        places.filter { it.id !in deleting }.forEach { cloud ->
            val local = dao.getPlaceByRemoteId(cloud.id)
            if (local == null) {
                dao.insertPlace(PlaceEntity(newId(), cloud.id, cloud.name, cloud.lat, cloud.lng, cloud.description, "[]", SYNCED, now, now))
            } else {
                dao.updatePlace(local.copy(name = cloud.name, lat = cloud.lat, lng = cloud.lng, description = cloud.description, syncStatus = SYNCED, updatedAt = now))
            }
        }
        items.filter { it.kind == CloudLibraryItemKind.PLACE }.forEach { cloud ->
            val local = dao.getLibraryItemByRemoteId(cloud.id)
            if (local != null) return@forEach dao.markLibraryItemSynced(local.id, cloud.id, cloud.version, SYNCED)
            val placeId = cloud.placeId?.let { dao.getPlaceByRemoteId(it) }?.id ?: return@forEach
            dao.insertLibraryItem(
                LibraryItemEntity(
                    newId(), cloud.id, LibraryItemKind.Place.name, placeId, null, (dao.maxSortOrder() ?: -1) + 1, null,
                    SYNCED, cloud.version, now, now,
                ),
            )
        }
        deletions.filter { it.entityType == CloudSyncEntityType.PLACE }.forEach { deletion ->
            dao.getPlaceByRemoteId(deletion.entityId)?.let { dao.deletePlace(it.id) }
        }
    }

    /** A created place takes its cloud ids and version; the change leaves the queue. */
    internal suspend fun applyUploadedPlace(pendingChanges: List<PendingSyncChangeEntity>, uploaded: CloudSyncUploadResponse.Uploaded) {
        val change = pendingChanges.firstOrNull { it.clientMutationId == uploaded.clientMutationId } ?: return
        val item = if (change.type == CloudPlaceUploadChangeTypes.CREATE) dao.getLibraryItem(change.libraryItemId) else null
        if (item != null && uploaded.place != null && uploaded.libraryItem != null) {
            item.placeId?.let { dao.getPlace(it) }?.let { dao.updatePlace(it.copy(remoteId = uploaded.place.id, syncStatus = SYNCED)) }
            dao.markLibraryItemSynced(item.id, uploaded.libraryItem.id, uploaded.libraryItem.version, SYNCED)
        }
        dao.deletePendingSyncChange(change.id)
    }

    /** Keeps both sides of a refused change as a conflict; the change leaves the queue. */
    internal suspend fun persistConflict(pendingChanges: List<PendingSyncChangeEntity>, conflict: CloudSyncUploadResponse.Conflict) {
        val change = pendingChanges.firstOrNull { it.clientMutationId == conflict.clientMutationId } ?: return
        dao.insertSyncConflict(
            SyncConflictEntity(
                newId(), change.libraryItemId, change.id, CloudSyncEntityType.PLACE.name, change.baseVersion,
                conflict.remoteVersion, change.payloadJson, json.encodeToString(conflict.place), clock(),
            ),
        )
        dao.deletePendingSyncChange(change.id)
    }

    /** Null for a conflict of anything but a place. */
    internal fun toPlaceConflict(entity: SyncConflictEntity): CloudPlaceConflict? {
        if (entity.kind != CloudSyncEntityType.PLACE.name) return null
        return CloudPlaceConflict(
            entity.id, json.decodeFromString(entity.localSnapshotJson), json.decodeFromString(entity.cloudSnapshotJson),
            entity.baseVersion, entity.remoteVersion,
        )
    }
}
