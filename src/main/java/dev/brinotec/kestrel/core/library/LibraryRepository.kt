package dev.brinotec.kestrel.core.library

import android.content.Context
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.library.db.KestrelDatabase
import dev.brinotec.kestrel.core.library.db.LibraryDao
import dev.brinotec.kestrel.core.library.db.LibraryItemEntity
import dev.brinotec.kestrel.core.library.db.PendingSyncChangeEntity
import dev.brinotec.kestrel.core.library.db.PlaceEntity
import dev.brinotec.kestrel.core.library.db.RouteEntity
import dev.brinotec.kestrel.core.library.db.RouteRevisionEntity
import dev.brinotec.kestrel.core.library.db.WaypointEntity
import dev.brinotec.kestrel.core.location.LatLng
import java.text.Collator
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** New rows wait for the cloud sync until it records them as uploaded. */
private const val PENDING_SYNC_STATUS = "PENDING"

/**
 * The favorites library: saved points and routes, their order and last use. Every place change
 * also queues a pending sync change for the cloud upload.
 */
class LibraryRepository(
    private val dao: LibraryDao,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Saves a point under [name], last in the manual order, and queues its upload. */
    suspend fun addPlace(name: String, lat: Double, lng: Double) {
        val now = clock()
        val place = PlaceEntity(newId(), null, name, lat, lng, null, "[]", PENDING_SYNC_STATUS, now, now)
        val item = newItem(LibraryItemKind.Place, place.id, null, now)
        dao.insertPlaceItem(place, item, change(item.id, CloudPlaceUploadChangeTypes.CREATE, null, place, now))
    }

    /** Saves a route: the route, its first revision with [waypoints] and its item, in one transaction. */
    suspend fun addRoute(name: String, waypoints: List<LatLng>, speedKmh: Double, mode: String) {
        val now = clock()
        val route = RouteEntity(newId(), null, name, null, speedKmh, mode, newId(), PENDING_SYNC_STATUS, now, now)
        val revision = RouteRevisionEntity(route.currentRevisionId, null, route.id, 1, now)
        val points = waypoints.mapIndexed { index, point ->
            WaypointEntity(newId(), revision.id, index, point.lat, point.lng, null, null)
        }
        dao.insertRouteItem(route, revision, points, newItem(LibraryItemKind.Route, null, route.id, now))
    }

    /** The favorites with their content in [sort]'s order, again after every change. */
    fun items(sort: FavoritesSortMode): Flow<List<LibraryItemWithContent>> =
        dao.observeLibraryItems().map { rows -> rows.mapNotNull { withContent(it) }.sortedWith(comparator(sort.mode)) }

    /** Marks the item as used now. */
    suspend fun touch(itemId: String) {
        val now = clock()
        val values = LibraryItemTouchValues(lastUsedAt = now, updatedAt = now)
        dao.touchLibraryItem(itemId, values.lastUsedAt, values.updatedAt)
    }

    /**
     * Deletes the item with its place or route; a place's deletion is queued for upload, unless the
     * place never reached the cloud: then its queued changes are dropped instead.
     */
    suspend fun delete(itemId: String) {
        val item = dao.getLibraryItem(itemId) ?: return
        item.routeId?.let { dao.deleteRoute(it) }
        val place = item.placeId?.let { dao.getPlace(it) } ?: return
        if (place.remoteId == null) return dao.deleteLocalPlaceItem(place.id, item.id)
        dao.deletePlaceItem(place.id, change(item.id, CloudPlaceUploadChangeTypes.DELETE, item.remoteVersion, place, clock()))
    }

    private suspend fun newItem(kind: LibraryItemKind, placeId: String?, routeId: String?, now: Long) =
        LibraryItemEntity(
            newId(), null, kind.name, placeId, routeId, (dao.maxSortOrder() ?: -1) + 1, null,
            PENDING_SYNC_STATUS, null, now, now,
        )

    private fun change(itemId: String, type: String, baseVersion: Long?, place: PlaceEntity, now: Long) =
        PendingSyncChangeEntity(
            newId(), itemId, newId(), type, baseVersion,
            Json.encodeToString(Place.serializer(), place.toPlace()), now, now,
        )

    /** Null when the place or route went away while the list was read. */
    private suspend fun withContent(row: LibraryItemEntity): LibraryItemWithContent? {
        val item = LibraryItem(
            row.id, row.remoteId, LibraryItemKind.valueOf(row.kind), row.placeId, row.routeId,
            row.sortOrder, row.lastUsedAt, row.createdAt, row.updatedAt,
        )
        if (row.placeId != null) {
            val place = dao.getPlace(row.placeId)?.toPlace() ?: return null
            return LibraryItemWithContent(item, place.name, item.kind, place = place)
        }
        val route = row.routeId?.let { dao.getRoute(it) } ?: return null
        return LibraryItemWithContent(
            item, route.name, item.kind,
            route = Route(
                route.id, route.remoteId, route.name, route.description, route.defaultSpeedKmh, route.mode,
                route.currentRevisionId, route.createdAt, route.updatedAt,
            ),
            currentRevision = dao.getRouteRevision(route.currentRevisionId)?.let {
                RouteRevision(it.id, it.remoteId, it.routeId, it.revisionNumber, it.createdAt)
            },
            waypoints = dao.getWaypoints(route.currentRevisionId).map {
                Waypoint(it.id, it.sequence, it.lat, it.lng, it.speedKmh, it.pauseSeconds)
            },
        )
    }

    private fun PlaceEntity.toPlace() = Place(id, remoteId, name, lat, lng, description, createdAt, updatedAt)

    private fun comparator(mode: FavoritesSortMode.Mode): Comparator<LibraryItemWithContent> = when (mode) {
        FavoritesSortMode.Mode.Manual -> compareBy({ it.item.sortOrder }, { it.item.createdAt })
        FavoritesSortMode.Mode.Recent -> compareByDescending { it.item.lastUsedAt ?: it.item.createdAt }
        FavoritesSortMode.Mode.Alphabetical -> compareBy(Collator.getInstance(Locale.CHINA)) { it.name }
    }

    companion object {
        /** The repository over the application's one [KestrelDatabase]. */
        fun get(context: Context): LibraryRepository = LibraryRepository(KestrelDatabase.get(context).libraryDao())
    }
}
