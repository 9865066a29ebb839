/*
 * Defines the Room tables for the favorites library and its cloud sync bookkeeping. A library item
 * points at one place or one route and cascades away with it. A route owns its revisions and each
 * revision owns its waypoints, so deleting a route removes that whole chain and its item as well.
 * The sync_state, pending_sync_changes and sync_conflicts tables declare no foreign keys, so
 * deletes do not cascade into them. Each remote_id index is unique but allows many NULLs, as
 * SQLite does, so many unsynced rows can coexist while each remote id maps to at most one row.
 */
package dev.brinotec.kestrel.core.library.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A saved point. tags_json holds a JSON array of tags. */
@Entity(tableName = "places", indices = [Index(value = ["remote_id"], unique = true)])
data class PlaceEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    val name: String,
    val lat: Double,
    val lng: Double,
    val description: String?,
    @ColumnInfo(name = "tags_json") val tagsJson: String,
    @ColumnInfo(name = "sync_status") val syncStatus: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)

/** A saved route; its points live in the revision named by currentRevisionId. */
@Entity(
    tableName = "routes",
    indices = [Index(value = ["remote_id"], unique = true), Index(value = ["current_revision_id"])],
)
/**
 * current_revision_id is indexed but is not a foreign key. That lets insertRouteItem insert the
 * route before the revision it names, while the revision holds the foreign key back to the route.
 */
data class RouteEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    val name: String,
    val description: String?,
    @ColumnInfo(name = "default_speed_kmh") val defaultSpeedKmh: Double,
    val mode: String,
    @ColumnInfo(name = "current_revision_id") val currentRevisionId: String,
    @ColumnInfo(name = "sync_status") val syncStatus: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)

/** One version of a route's points; removed with its route. */
@Entity(
    tableName = "route_revisions",
    foreignKeys = [ForeignKey(RouteEntity::class, ["id"], ["route_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["remote_id"], unique = true), Index(value = ["route_id"])],
)
/**
 * Deleting the route cascades to these rows and from them to their waypoints.
 * LibraryRepository.addRoute writes revision_number 1 for the first revision, under the id it
 * stored in the route's current_revision_id.
 */
data class RouteRevisionEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    @ColumnInfo(name = "route_id") val routeId: String,
    @ColumnInfo(name = "revision_number") val revisionNumber: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)

/** A point of a route revision, in sequence order; removed with its revision. */
@Entity(
    tableName = "waypoints",
    foreignKeys = [
        ForeignKey(RouteRevisionEntity::class, ["id"], ["route_revision_id"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index(value = ["route_revision_id", "sequence"])],
)
/**
 * The (route_revision_id, sequence) index serves getWaypoints, which filters by revision and
 * orders by sequence. The index is not unique, so the database itself does not stop two points of
 * a revision from sharing a sequence. A null speed_kmh or pause_seconds means the point carries no
 * value of its own.
 */
data class WaypointEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "route_revision_id") val routeRevisionId: String,
    val sequence: Int,
    val lat: Double,
    val lng: Double,
    @ColumnInfo(name = "speed_kmh") val speedKmh: Double?,
    @ColumnInfo(name = "pause_seconds") val pauseSeconds: Double?,
)

/** A favorite: one place or one route, with its place in the manual order and its last use. */
@Entity(
    tableName = "library_items",
    foreignKeys = [
        ForeignKey(PlaceEntity::class, ["id"], ["place_id"], onDelete = ForeignKey.CASCADE),
        ForeignKey(RouteEntity::class, ["id"], ["route_id"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["remote_id"], unique = true), Index(value = ["place_id"]),
        Index(value = ["route_id"]), Index(value = ["sort_order"]),
    ],
)
/**
 * kind holds a LibraryItemKind name, and LibraryRepository reads it back with valueOf, which
 * throws on any other string. LibraryRepository sets exactly one of place_id and route_id. The
 * sort_order index serves maxSortOrder. remote_version becomes the base version of a queued DELETE
 * change.
 */
data class LibraryItemEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "remote_id") val remoteId: String?,
    val kind: String,
    @ColumnInfo(name = "place_id") val placeId: String?,
    @ColumnInfo(name = "route_id") val routeId: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    @ColumnInfo(name = "last_used_at") val lastUsedAt: Long?,
    @ColumnInfo(name = "sync_status") val syncStatus: String,
    @ColumnInfo(name = "remote_version") val remoteVersion: Long?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)

/** One key of the cloud sync's state (cursor, last error, …). */
@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val key: String,
    val value: String,
)

/** A local change waiting to be uploaded; type is one of [dev.brinotec.kestrel.core.library.CloudPlaceUploadChangeTypes]. */
@Entity(tableName = "pending_sync_changes", indices = [Index(value = ["library_item_id"])])
data class PendingSyncChangeEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "library_item_id") val libraryItemId: String,
    @ColumnInfo(name = "client_mutation_id") val clientMutationId: String,
    val type: String,
    @ColumnInfo(name = "base_version") val baseVersion: Long?,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
)

/** A change the cloud refused because its copy moved on, with both sides' snapshots. */
@Entity(tableName = "sync_conflicts", indices = [Index(value = ["library_item_id"])])
data class SyncConflictEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "library_item_id") val libraryItemId: String,
    @ColumnInfo(name = "pending_change_id") val pendingChangeId: String,
    val kind: String,
    @ColumnInfo(name = "base_version") val baseVersion: Long?,
    @ColumnInfo(name = "remote_version") val remoteVersion: Long,
    @ColumnInfo(name = "local_snapshot_json") val localSnapshotJson: String,
    @ColumnInfo(name = "cloud_snapshot_json") val cloudSnapshotJson: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
