/*
 * Declares the queries Room generates for the library tables, plus open @Transaction methods that
 * group multi-row writes so that each group commits together or not at all. Inserts in those
 * groups run parents first, so each foreign key already has its target row. Deletes remove only
 * the place or route row and rely on the cascades declared in Entities to remove items, revisions
 * and waypoints. The Flow queries re-emit when the tables they read change.
 */
package dev.brinotec.kestrel.core.library.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Reads and writes of the library tables; [LibraryDao_Impl] is its Room implementation. */
@Dao
abstract class LibraryDao {
    /**
     * The rows come back in no defined order; LibraryRepository.items sorts them in memory. The
     * query reads only library_items, so a change to places or routes alone does not trigger a new
     * emission.
     */
    @Query("SELECT * FROM library_items")
    abstract fun observeLibraryItems(): Flow<List<LibraryItemEntity>>

    /**
     * Null when no row has this id; LibraryRepository.delete then returns without doing anything.
     */
    @Query("SELECT * FROM library_items WHERE id = :id")
    abstract suspend fun getLibraryItem(id: String): LibraryItemEntity?

    @Query("SELECT * FROM places WHERE id = :id")
    abstract suspend fun getPlace(id: String): PlaceEntity?

    @Query("SELECT * FROM routes WHERE id = :id")
    abstract suspend fun getRoute(id: String): RouteEntity?

    @Query("SELECT * FROM route_revisions WHERE id = :id")
    abstract suspend fun getRouteRevision(id: String): RouteRevisionEntity?

    @Query("SELECT * FROM waypoints WHERE route_revision_id = :routeRevisionId ORDER BY sequence")
    abstract suspend fun getWaypoints(routeRevisionId: String): List<WaypointEntity>

    /**
     * MAX over an empty table is NULL, so this returns null. newItem then computes (null ?: -1) +
     * 1 = 0; with a current maximum of 4 the next item gets 5.
     */
    @Query("SELECT MAX(sort_order) FROM library_items")
    abstract suspend fun maxSortOrder(): Int?

    @Insert
    abstract suspend fun insertPlace(place: PlaceEntity)

    @Insert
    abstract suspend fun insertRoute(route: RouteEntity)

    /**
     * Needs its route row already present because of the foreign key on route_id.
     */
    @Insert
    abstract suspend fun insertRouteRevision(revision: RouteRevisionEntity)

    /**
     * An empty list inserts nothing, so a route can be saved with no waypoints.
     */
    @Insert
    abstract suspend fun insertWaypoints(waypoints: List<WaypointEntity>)

    /**
     * Its place or route row must already exist for the foreign keys on place_id and route_id.
     */
    @Insert
    abstract suspend fun insertLibraryItem(item: LibraryItemEntity)

    /**
     * No foreign key, so the change can name a library item that has already been deleted.
     */
    @Insert
    abstract suspend fun insertPendingSyncChange(change: PendingSyncChangeEntity)

    /**
     * Inserts a key that does not exist yet and updates the value of one that does.
     */
    @Upsert
    abstract suspend fun upsertSyncStates(states: List<SyncStateEntity>)

    /**
     * An unknown id updates no row and raises no error.
     */
    @Query("UPDATE library_items SET last_used_at = :lastUsedAt, updated_at = :updatedAt WHERE id = :id")
    abstract suspend fun touchLibraryItem(id: String, lastUsedAt: Long, updatedAt: Long)

    /** Also removes the place's library item (cascade). */
    @Query("DELETE FROM places WHERE id = :id")
    abstract suspend fun deletePlace(id: String)

    /** Also removes the route's revisions, their waypoints and its library item (cascade). */
    @Query("DELETE FROM routes WHERE id = :id")
    abstract suspend fun deleteRoute(id: String)

    /**
     * The whole key/value table, emitted again on every change to it.
     */
    @Query("SELECT * FROM sync_state")
    abstract fun observeSyncStates(): Flow<List<SyncStateEntity>>

    /**
     * Oldest conflicts first.
     */
    @Query("SELECT * FROM sync_conflicts ORDER BY created_at")
    abstract fun observeSyncConflicts(): Flow<List<SyncConflictEntity>>

    /**
     * Emits the queue length each time pending_sync_changes changes.
     */
    @Query("SELECT COUNT(*) FROM pending_sync_changes")
    abstract fun observePendingSyncChangeCount(): Flow<Int>

    /** In the order they were queued. */
    @Query("SELECT * FROM pending_sync_changes ORDER BY rowid")
    abstract suspend fun getPendingSyncChanges(): List<PendingSyncChangeEntity>

    /**
     * The unique index on remote_id allows at most one match.
     */
    @Query("SELECT * FROM places WHERE remote_id = :remoteId")
    abstract suspend fun getPlaceByRemoteId(remoteId: String): PlaceEntity?

    @Query("SELECT * FROM library_items WHERE remote_id = :remoteId")
    abstract suspend fun getLibraryItemByRemoteId(remoteId: String): LibraryItemEntity?

    @Update
    abstract suspend fun updatePlace(place: PlaceEntity)

    /**
     * Records the cloud's id and version for an item; an unknown id updates nothing.
     */
    @Query("UPDATE library_items SET remote_id = :remoteId, remote_version = :remoteVersion, sync_status = :syncStatus WHERE id = :id")
    abstract suspend fun markLibraryItemSynced(id: String, remoteId: String, remoteVersion: Long, syncStatus: String)

    /**
     * Plain insert: a duplicate id throws.
     */
    @Insert
    abstract suspend fun insertSyncConflict(conflict: SyncConflictEntity)

    /**
     * Removes one queued change, for example once it has been handled.
     */
    @Query("DELETE FROM pending_sync_changes WHERE id = :id")
    abstract suspend fun deletePendingSyncChange(id: String)

    /**
     * Removes every queued change of the item, whatever its type.
     */
    @Query("DELETE FROM pending_sync_changes WHERE library_item_id = :libraryItemId")
    abstract suspend fun deletePendingSyncChanges(libraryItemId: String)

    /** A new place with its library item and its queued upload. */
    @Transaction
    open suspend fun insertPlaceItem(place: PlaceEntity, item: LibraryItemEntity, change: PendingSyncChangeEntity) {
        // The place goes first because the item's place_id references it.
        insertPlace(place)
        insertLibraryItem(item)
        insertPendingSyncChange(change)
    }

    /** A new route with its first revision, the revision's waypoints and its library item. */
    @Transaction
    open suspend fun insertRouteItem(
        route: RouteEntity,
        revision: RouteRevisionEntity,
        waypoints: List<WaypointEntity>,
        item: LibraryItemEntity,
    ) {
        // Parent rows go first: the route, then the revision that references it, then the
        // waypoints that reference the revision.
        insertRoute(route)
        insertRouteRevision(revision)
        insertWaypoints(waypoints)
        // The item comes last, after the route its route_id names. No pending change is queued for
        // routes.
        insertLibraryItem(item)
    }

    /** Deletes a place (and so its library item) and queues the deletion's upload. */
    @Transaction
    open suspend fun deletePlaceItem(placeId: String, change: PendingSyncChangeEntity) {
        // Deleting the place cascades to its library item. The change is inserted afterwards and
        // is still kept, since pending_sync_changes has no foreign key.
        deletePlace(placeId)
        insertPendingSyncChange(change)
    }

    /** Deletes a place the cloud never had (and so its library item) with its queued changes. */
    @Transaction
    open suspend fun deleteLocalPlaceItem(placeId: String, libraryItemId: String) {
        // The place delete cascades to the item, and then every queued change for that item is
        // dropped, so nothing about this place is left to upload.
        deletePlace(placeId)
        deletePendingSyncChanges(libraryItemId)
    }
}
