/*
 * Maps the library's entities to SQLite rows and back for Room. Typed adapters bind each entity's
 * fields by position into INSERT, UPDATE or upsert statements, and the query methods prepare SQL,
 * bind their keys, step through the rows and build entities column by column. Plain writes run
 * through performSuspending as writable transactions and plain reads run read-only outside one,
 * while the four compound item operations run LibraryDao's own bodies inside a single transaction.
 * The observe methods return Flows that re-run their query whenever Room reports a change to the
 * named table. Every statement this class prepares itself is closed in a finally block, so it is
 * released even when binding, stepping or reading throws.
 */
package dev.brinotec.kestrel.core.library.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * [LibraryDao] over Room's connections, in the form Room's generator gives: each query is prepared,
 * bound by position and stepped on the connection that performSuspending lends.
 */
@Suppress("ObjectPropertyNaming", "ClassName", "LocalVariableName")
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao() {
  /**
   * The one database every adapter call, query and Flow below goes through; each operation borrows
   * a connection from it for the length of its block instead of holding one.
   */
  private val __db: RoomDatabase = __db

  /**
   * Parameter n is bound to the nth column in the list, so the bind order below must follow the
   * column order exactly; OR ABORT makes a constraint conflict, such as a repeated unique key,
   * abort the statement and throw instead of replacing the existing row.
   */
  private val __insertAdapterOfPlaceEntity: EntityInsertAdapter<PlaceEntity> = object : EntityInsertAdapter<PlaceEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `places` (`id`,`remote_id`,`name`,`lat`,`lng`,`description`,`tags_json`,`sync_status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PlaceEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      // A nullable field is bound as SQL NULL explicitly because bindText accepts only a non-null
      // String; every nullable field below follows the same pattern.
      if (_tmpRemoteId == null) statement.bindNull(2) else statement.bindText(2, _tmpRemoteId)
      statement.bindText(3, entity.name)
      statement.bindDouble(4, entity.lat)
      statement.bindDouble(5, entity.lng)
      val _tmpDescription: String? = entity.description
      if (_tmpDescription == null) statement.bindNull(6) else statement.bindText(6, _tmpDescription)
      statement.bindText(7, entity.tagsJson)
      statement.bindText(8, entity.syncStatus)
      statement.bindLong(9, entity.createdAt)
      statement.bindLong(10, entity.updatedAt)
    }
  }

  /**
   * Same positional scheme for routes; current_revision_id goes through bindText with no null
   * branch, so every route row stores some revision id string, which getRoute relies on when it
   * reads that column without a null check.
   */
  private val __insertAdapterOfRouteEntity: EntityInsertAdapter<RouteEntity> = object : EntityInsertAdapter<RouteEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `routes` (`id`,`remote_id`,`name`,`description`,`default_speed_kmh`,`mode`,`current_revision_id`,`sync_status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RouteEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) statement.bindNull(2) else statement.bindText(2, _tmpRemoteId)
      statement.bindText(3, entity.name)
      val _tmpDescription: String? = entity.description
      if (_tmpDescription == null) statement.bindNull(4) else statement.bindText(4, _tmpDescription)
      statement.bindDouble(5, entity.defaultSpeedKmh)
      statement.bindText(6, entity.mode)
      statement.bindText(7, entity.currentRevisionId)
      statement.bindText(8, entity.syncStatus)
      statement.bindLong(9, entity.createdAt)
      statement.bindLong(10, entity.updatedAt)
    }
  }

  /**
   * revisionNumber is an Int widened to Long for bindLong, and getRouteRevision narrows it back
   * with toInt.
   */
  private val __insertAdapterOfRouteRevisionEntity: EntityInsertAdapter<RouteRevisionEntity> = object : EntityInsertAdapter<RouteRevisionEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `route_revisions` (`id`,`remote_id`,`route_id`,`revision_number`,`created_at`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RouteRevisionEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) statement.bindNull(2) else statement.bindText(2, _tmpRemoteId)
      statement.bindText(3, entity.routeId)
      statement.bindLong(4, entity.revisionNumber.toLong())
      statement.bindLong(5, entity.createdAt)
    }
  }

  /**
   * A null speed or pause is stored as NULL rather than as 0.0, so getWaypoints can hand back null
   * for unset values; sequence is the column getWaypoints orders by.
   */
  private val __insertAdapterOfWaypointEntity: EntityInsertAdapter<WaypointEntity> = object : EntityInsertAdapter<WaypointEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `waypoints` (`id`,`route_revision_id`,`sequence`,`lat`,`lng`,`speed_kmh`,`pause_seconds`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WaypointEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.routeRevisionId)
      statement.bindLong(3, entity.sequence.toLong())
      statement.bindDouble(4, entity.lat)
      statement.bindDouble(5, entity.lng)
      val _tmpSpeedKmh: Double? = entity.speedKmh
      if (_tmpSpeedKmh == null) statement.bindNull(6) else statement.bindDouble(6, _tmpSpeedKmh)
      val _tmpPauseSeconds: Double? = entity.pauseSeconds
      if (_tmpPauseSeconds == null) statement.bindNull(7) else statement.bindDouble(7, _tmpPauseSeconds)
    }
  }

  /**
   * Both place_id and route_id may be NULL here; this adapter does not check that exactly one of
   * them is set.
   */
  private val __insertAdapterOfLibraryItemEntity: EntityInsertAdapter<LibraryItemEntity> = object : EntityInsertAdapter<LibraryItemEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `library_items` (`id`,`remote_id`,`kind`,`place_id`,`route_id`,`sort_order`,`last_used_at`,`sync_status`,`remote_version`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: LibraryItemEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) statement.bindNull(2) else statement.bindText(2, _tmpRemoteId)
      statement.bindText(3, entity.kind)
      val _tmpPlaceId: String? = entity.placeId
      if (_tmpPlaceId == null) statement.bindNull(4) else statement.bindText(4, _tmpPlaceId)
      val _tmpRouteId: String? = entity.routeId
      if (_tmpRouteId == null) statement.bindNull(5) else statement.bindText(5, _tmpRouteId)
      // sortOrder is widened from Int; maxSortOrder and readLibraryItemEntity read it back with
      // toInt.
      statement.bindLong(6, entity.sortOrder.toLong())
      val _tmpLastUsedAt: Long? = entity.lastUsedAt
      if (_tmpLastUsedAt == null) statement.bindNull(7) else statement.bindLong(7, _tmpLastUsedAt)
      statement.bindText(8, entity.syncStatus)
      val _tmpRemoteVersion: Long? = entity.remoteVersion
      if (_tmpRemoteVersion == null) statement.bindNull(9) else statement.bindLong(9, _tmpRemoteVersion)
      statement.bindLong(10, entity.createdAt)
      statement.bindLong(11, entity.updatedAt)
    }
  }

  /**
   * Eight columns; only base_version may be NULL, the rest are required text or longs.
   */
  private val __insertAdapterOfPendingSyncChangeEntity: EntityInsertAdapter<PendingSyncChangeEntity> = object : EntityInsertAdapter<PendingSyncChangeEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `pending_sync_changes` (`id`,`library_item_id`,`client_mutation_id`,`type`,`base_version`,`payload_json`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PendingSyncChangeEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.libraryItemId)
      statement.bindText(3, entity.clientMutationId)
      statement.bindText(4, entity.type)
      val _tmpBaseVersion: Long? = entity.baseVersion
      if (_tmpBaseVersion == null) statement.bindNull(5) else statement.bindLong(5, _tmpBaseVersion)
      statement.bindText(6, entity.payloadJson)
      statement.bindLong(7, entity.createdAt)
      statement.bindLong(8, entity.updatedAt)
    }
  }

  /**
   * remote_version is bound as a required Long while base_version may be NULL; both JSON snapshots
   * are stored as plain text.
   */
  private val __insertAdapterOfSyncConflictEntity: EntityInsertAdapter<SyncConflictEntity> = object : EntityInsertAdapter<SyncConflictEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `sync_conflicts` (`id`,`library_item_id`,`pending_change_id`,`kind`,`base_version`,`remote_version`,`local_snapshot_json`,`cloud_snapshot_json`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncConflictEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.libraryItemId)
      statement.bindText(3, entity.pendingChangeId)
      statement.bindText(4, entity.kind)
      val _tmpBaseVersion: Long? = entity.baseVersion
      if (_tmpBaseVersion == null) statement.bindNull(5) else statement.bindLong(5, _tmpBaseVersion)
      statement.bindLong(6, entity.remoteVersion)
      statement.bindText(7, entity.localSnapshotJson)
      statement.bindText(8, entity.cloudSnapshotJson)
      statement.bindLong(9, entity.createdAt)
    }
  }

  /**
   * Rewrites every column of the row whose id matches. Placeholder 11 is the WHERE key and takes
   * the same id as placeholder 1, so the id is set to itself; an entity whose id has no row
   * changes nothing and raises no error.
   */
  private val __updateAdapterOfPlaceEntity: EntityDeleteOrUpdateAdapter<PlaceEntity> = object : EntityDeleteOrUpdateAdapter<PlaceEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `places` SET `id` = ?,`remote_id` = ?,`name` = ?,`lat` = ?,`lng` = ?,`description` = ?,`tags_json` = ?,`sync_status` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: PlaceEntity) {
      statement.bindText(1, entity.id)
      val _tmpRemoteId: String? = entity.remoteId
      if (_tmpRemoteId == null) statement.bindNull(2) else statement.bindText(2, _tmpRemoteId)
      statement.bindText(3, entity.name)
      statement.bindDouble(4, entity.lat)
      statement.bindDouble(5, entity.lng)
      val _tmpDescription: String? = entity.description
      if (_tmpDescription == null) statement.bindNull(6) else statement.bindText(6, _tmpDescription)
      statement.bindText(7, entity.tagsJson)
      statement.bindText(8, entity.syncStatus)
      statement.bindLong(9, entity.createdAt)
      statement.bindLong(10, entity.updatedAt)
      statement.bindText(11, entity.id)
    }
  }

  /**
   * The upsert adapter first runs the plain INSERT and, when that fails on a unique-constraint
   * conflict, runs the UPDATE for the same entity instead; other errors propagate. The INSERT has
   * no OR clause, so the conflict surfaces as the exception the adapter catches.
   */
  private val __upsertAdapterOfSyncStateEntity: EntityUpsertAdapter<SyncStateEntity> = EntityUpsertAdapter<SyncStateEntity>(object : EntityInsertAdapter<SyncStateEntity>() {
    protected override fun createQuery(): String = "INSERT INTO `sync_state` (`key`,`value`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
    }
  }, object : EntityDeleteOrUpdateAdapter<SyncStateEntity>() {
    // Placeholder 3 repeats the key for the WHERE clause, so the matched row keeps its key and
    // only value changes in effect.
    protected override fun createQuery(): String = "UPDATE `sync_state` SET `key` = ?,`value` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindText(3, entity.key)
    }
  })

  /**
   * Arguments are isReadOnly = false and inTransaction = true: the insert runs in its own write
   * transaction, and an OR ABORT failure reaches the caller as an exception.
   */
  public override suspend fun insertPlace(place: PlaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaceEntity.insert(_connection, place)
  }

  public override suspend fun insertRoute(route: RouteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRouteEntity.insert(_connection, route)
  }

  public override suspend fun insertRouteRevision(revision: RouteRevisionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRouteRevisionEntity.insert(_connection, revision)
  }

  /**
   * The whole list goes in within one transaction, so if one waypoint fails a constraint, the
   * waypoints this call already inserted are rolled back too; an empty list inserts nothing.
   */
  public override suspend fun insertWaypoints(waypoints: List<WaypointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWaypointEntity.insert(_connection, waypoints)
  }

  public override suspend fun insertLibraryItem(item: LibraryItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryItemEntity.insert(_connection, item)
  }

  public override suspend fun insertPendingSyncChange(change: PendingSyncChangeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSyncChangeEntity.insert(_connection, change)
  }

  /**
   * States are upserted one at a time within one transaction; if the list holds the same key
   * twice, the second is inserted, conflicts and becomes an update, so the last value wins.
   */
  public override suspend fun upsertSyncStates(states: List<SyncStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncStateEntity.upsert(_connection, states)
  }

  public override suspend fun insertSyncConflict(conflict: SyncConflictEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncConflictEntity.insert(_connection, conflict)
  }

  /**
   * handle returns the count of rows changed; it is discarded, so a missing id and a successful
   * update look the same to the caller.
   */
  public override suspend fun updatePlace(place: PlaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPlaceEntity.handle(_connection, place)
    // Ends the block with Unit so the lambda yields the declared Unit and not the Int count from
    // handle.
    Unit
  }

  /**
   * super@LibraryDao_Impl calls LibraryDao's own body rather than this override, which would
   * recurse; running it inside performInTransactionSuspending makes all the writes that body makes
   * commit together, or roll back together if any throws.
   */
  public override suspend fun insertPlaceItem(place: PlaceEntity, item: LibraryItemEntity, change: PendingSyncChangeEntity): Unit = performInTransactionSuspending(__db) {
    super@LibraryDao_Impl.insertPlaceItem(place, item, change)
  }

  /**
   * Same pattern: LibraryDao's body runs in one transaction, so the route, its revision, its
   * waypoints and the item are kept only if no step throws.
   */
  public override suspend fun insertRouteItem(route: RouteEntity, revision: RouteRevisionEntity, waypoints: List<WaypointEntity>, item: LibraryItemEntity): Unit = performInTransactionSuspending(__db) {
    super@LibraryDao_Impl.insertRouteItem(route, revision, waypoints, item)
  }

  /**
   * LibraryDao's body runs in one transaction, so its delete and the pending change it records
   * either both persist or both roll back.
   */
  public override suspend fun deletePlaceItem(placeId: String, change: PendingSyncChangeEntity): Unit = performInTransactionSuspending(__db) {
    super@LibraryDao_Impl.deletePlaceItem(placeId, change)
  }

  /**
   * Same single-transaction wrapping around LibraryDao's body for a local-only delete.
   */
  public override suspend fun deleteLocalPlaceItem(placeId: String, libraryItemId: String): Unit = performInTransactionSuspending(__db) {
    super@LibraryDao_Impl.deleteLocalPlaceItem(placeId, libraryItemId)
  }

  /**
   * createFlow runs the query once and again each time Room marks library_items as changed,
   * emitting a new list each time; the SQL has no ORDER BY, so list order is not fixed.
   */
  public override fun observeLibraryItems(): Flow<List<LibraryItemEntity>> {
    val _sql: String = "SELECT * FROM library_items"
    return createFlow(__db, false, arrayOf("library_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LibraryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          // readLibraryItemEntity resolves columns by name on each call, so a column missing from
          // the result throws here rather than reading the wrong field.
          _result.add(readLibraryItemEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no item has that local id.
   */
  public override suspend fun getLibraryItem(id: String): LibraryItemEntity? =
    queryLibraryItem("SELECT * FROM library_items WHERE id = ?", id)

  /**
   * If several rows share a remote_id, queryLibraryItem reads only the first one SQLite returns,
   * and no order is imposed.
   */
  public override suspend fun getLibraryItemByRemoteId(remoteId: String): LibraryItemEntity? =
    queryLibraryItem("SELECT * FROM library_items WHERE remote_id = ?", remoteId)

  /**
   * Read-only, outside a transaction. It binds the single key and steps once, so at most one row
   * is read and an empty result gives null.
   */
  private suspend fun queryLibraryItem(_sql: String, key: String): LibraryItemEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, key)
      if (_stmt.step()) readLibraryItemEntity(_stmt) else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * Builds one entity from the row the statement is positioned on. getColumnIndexOrThrow throws if
   * a column is absent, and each nullable column is tested with isNull before reading so SQL NULL
   * becomes Kotlin null; those indices are kept in locals because each is used twice.
   */
  private fun readLibraryItemEntity(_stmt: SQLiteStatement): LibraryItemEntity {
    val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
    val _columnIndexOfPlaceId: Int = getColumnIndexOrThrow(_stmt, "place_id")
    val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "route_id")
    val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
    val _columnIndexOfRemoteVersion: Int = getColumnIndexOrThrow(_stmt, "remote_version")
    // Arguments follow LibraryItemEntity's constructor order; sort_order comes back as a 64-bit
    // integer and toInt narrows it to Int, the type the insert adapter widened it from.
    return LibraryItemEntity(
      _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
      if (_stmt.isNull(_columnIndexOfRemoteId)) null else _stmt.getText(_columnIndexOfRemoteId),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "kind")),
      if (_stmt.isNull(_columnIndexOfPlaceId)) null else _stmt.getText(_columnIndexOfPlaceId),
      if (_stmt.isNull(_columnIndexOfRouteId)) null else _stmt.getText(_columnIndexOfRouteId),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "sort_order")).toInt(),
      if (_stmt.isNull(_columnIndexOfLastUsedAt)) null else _stmt.getLong(_columnIndexOfLastUsedAt),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "sync_status")),
      if (_stmt.isNull(_columnIndexOfRemoteVersion)) null else _stmt.getLong(_columnIndexOfRemoteVersion),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "updated_at")),
    )
  }

  /**
   * Null when no place has that id.
   */
  public override suspend fun getPlace(id: String): PlaceEntity? = queryPlace("SELECT * FROM places WHERE id = ?", id)

  /**
   * As with library items, only the first row matching the remote id is read.
   */
  public override suspend fun getPlaceByRemoteId(remoteId: String): PlaceEntity? =
    queryPlace("SELECT * FROM places WHERE remote_id = ?", remoteId)

  /**
   * Same single-row pattern as queryLibraryItem, except that column lookups happen only after step
   * succeeds, so nothing is resolved when no row matches.
   */
  private suspend fun queryPlace(_sql: String, key: String): PlaceEntity? {
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        if (_stmt.step()) {
          val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
          val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
          PlaceEntity(
            _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
            if (_stmt.isNull(_columnIndexOfRemoteId)) null else _stmt.getText(_columnIndexOfRemoteId),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
            _stmt.getDouble(getColumnIndexOrThrow(_stmt, "lat")),
            _stmt.getDouble(getColumnIndexOrThrow(_stmt, "lng")),
            if (_stmt.isNull(_columnIndexOfDescription)) null else _stmt.getText(_columnIndexOfDescription),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "tags_json")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "sync_status")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "updated_at")),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * current_revision_id is read with getText and no isNull check, which matches the route insert
   * adapter always binding it as text.
   */
  public override suspend fun getRoute(id: String): RouteEntity? {
    val _sql: String = "SELECT * FROM routes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) {
          val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
          val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
          RouteEntity(
            _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
            if (_stmt.isNull(_columnIndexOfRemoteId)) null else _stmt.getText(_columnIndexOfRemoteId),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "name")),
            if (_stmt.isNull(_columnIndexOfDescription)) null else _stmt.getText(_columnIndexOfDescription),
            _stmt.getDouble(getColumnIndexOrThrow(_stmt, "default_speed_kmh")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "mode")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "current_revision_id")),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "sync_status")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "updated_at")),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-row lookup by id; revision_number is narrowed back to Int with toInt.
   */
  public override suspend fun getRouteRevision(id: String): RouteRevisionEntity? {
    val _sql: String = "SELECT * FROM route_revisions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) {
          val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remote_id")
          RouteRevisionEntity(
            _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
            if (_stmt.isNull(_columnIndexOfRemoteId)) null else _stmt.getText(_columnIndexOfRemoteId),
            _stmt.getText(getColumnIndexOrThrow(_stmt, "route_id")),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "revision_number")).toInt(),
            _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a revision's waypoints ordered by sequence; for example, rows stored with sequences 2,
   * 0 and 1 come back as 0, 1, 2. An unknown revision id gives an empty list.
   */
  public override suspend fun getWaypoints(routeRevisionId: String): List<WaypointEntity> {
    val _sql: String = "SELECT * FROM waypoints WHERE route_revision_id = ? ORDER BY sequence"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, routeRevisionId)
        // Indices are resolved once before the loop and reused for every row, since all rows share
        // the same columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRouteRevisionId: Int = getColumnIndexOrThrow(_stmt, "route_revision_id")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfSpeedKmh: Int = getColumnIndexOrThrow(_stmt, "speed_kmh")
        val _columnIndexOfPauseSeconds: Int = getColumnIndexOrThrow(_stmt, "pause_seconds")
        val _result: MutableList<WaypointEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            WaypointEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfRouteRevisionId),
              _stmt.getLong(_columnIndexOfSequence).toInt(),
              _stmt.getDouble(_columnIndexOfLat),
              _stmt.getDouble(_columnIndexOfLng),
              if (_stmt.isNull(_columnIndexOfSpeedKmh)) null else _stmt.getDouble(_columnIndexOfSpeedKmh),
              if (_stmt.isNull(_columnIndexOfPauseSeconds)) null else _stmt.getDouble(_columnIndexOfPauseSeconds),
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Highest sort_order among all items, or null when the table is empty.
   */
  public override suspend fun maxSortOrder(): Int? {
    val _sql: String = "SELECT MAX(sort_order) FROM library_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // MAX over an empty table still yields one row holding NULL, so the isNull check turns no
        // items into null rather than 0; for sort orders 0, 3 and 7 the result is 7.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only last_used_at and updated_at of the item with that id.
   */
  public override suspend fun touchLibraryItem(id: String, lastUsedAt: Long, updatedAt: Long) {
    val _sql: String = "UPDATE library_items SET last_used_at = ?, updated_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, lastUsedAt)
        _stmt.bindLong(2, updatedAt)
        _stmt.bindText(3, id)
        // One step runs the UPDATE; an id with no row changes nothing and raises no error.
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the remote id, remote version and sync status for an item and leaves updated_at and
   * last_used_at as they were.
   */
  public override suspend fun markLibraryItemSynced(id: String, remoteId: String, remoteVersion: Long, syncStatus: String) {
    val _sql: String = "UPDATE library_items SET remote_id = ?, remote_version = ?, sync_status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, remoteId)
        _stmt.bindLong(2, remoteVersion)
        _stmt.bindText(3, syncStatus)
        _stmt.bindText(4, id)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole key/value table again each time sync_state changes, including after
   * upsertSyncStates writes.
   */
  public override fun observeSyncStates(): Flow<List<SyncStateEntity>> {
    val _sql: String = "SELECT * FROM sync_state"
    return createFlow(__db, false, arrayOf("sync_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<SyncStateEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(SyncStateEntity(_stmt.getText(_columnIndexOfKey), _stmt.getText(_columnIndexOfValue)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Oldest conflict first by created_at; rows with equal created_at have no set order between
   * them.
   */
  public override fun observeSyncConflicts(): Flow<List<SyncConflictEntity>> {
    val _sql: String = "SELECT * FROM sync_conflicts ORDER BY created_at"
    return createFlow(__db, false, arrayOf("sync_conflicts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _result: MutableList<SyncConflictEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            SyncConflictEntity(
              _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "library_item_id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "pending_change_id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "kind")),
              if (_stmt.isNull(_columnIndexOfBaseVersion)) null else _stmt.getLong(_columnIndexOfBaseVersion),
              _stmt.getLong(getColumnIndexOrThrow(_stmt, "remote_version")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "local_snapshot_json")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "cloud_snapshot_json")),
              _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-emits the count on every change to pending_sync_changes, such as an insert through
   * insertPendingSyncChange or a delete through deletePendingSyncChange.
   */
  public override fun observePendingSyncChangeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_sync_changes"
    return createFlow(__db, false, arrayOf("pending_sync_changes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) returns one row even for an empty table, so the value normally comes from
        // getLong; the else branch gives 0 if no row is returned.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of all pending changes, ordered by SQLite rowid rather than by created_at.
   */
  public override suspend fun getPendingSyncChanges(): List<PendingSyncChangeEntity> {
    val _sql: String = "SELECT * FROM pending_sync_changes ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _result: MutableList<PendingSyncChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            PendingSyncChangeEntity(
              _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "library_item_id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "client_mutation_id")),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "type")),
              if (_stmt.isNull(_columnIndexOfBaseVersion)) null else _stmt.getLong(_columnIndexOfBaseVersion),
              _stmt.getText(getColumnIndexOrThrow(_stmt, "payload_json")),
              _stmt.getLong(getColumnIndexOrThrow(_stmt, "created_at")),
              _stmt.getLong(getColumnIndexOrThrow(_stmt, "updated_at")),
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one pending change by its own id.
   */
  public override suspend fun deletePendingSyncChange(id: String): Unit = deleteById("DELETE FROM pending_sync_changes WHERE id = ?", id)

  /**
   * Removes every pending change of that library item, which may be several rows or none.
   */
  public override suspend fun deletePendingSyncChanges(libraryItemId: String): Unit = deleteById("DELETE FROM pending_sync_changes WHERE library_item_id = ?", libraryItemId)

  /**
   * Deletes the place row only; item rows that point to it are not touched in this statement.
   */
  public override suspend fun deletePlace(id: String): Unit = deleteById("DELETE FROM places WHERE id = ?", id)

  /**
   * Deletes the route row only, by id.
   */
  public override suspend fun deleteRoute(id: String): Unit = deleteById("DELETE FROM routes WHERE id = ?", id)

  /**
   * Shared by the four deletes. It binds only placeholder 1, so the SQL passed in must have
   * exactly one parameter; one step runs the DELETE in a write transaction, removes every row the
   * WHERE clause matches, and treats no match as no error.
   */
  private suspend fun deleteById(_sql: String, id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, id)
      _stmt.step()
      Unit
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /** Type converters this DAO needs; it needs none. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
