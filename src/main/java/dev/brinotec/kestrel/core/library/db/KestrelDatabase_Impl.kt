/*
 * Defines the SQLite schema behind KestrelDatabase and the hooks Room calls while building,
 * opening and clearing it. createOpenDelegate returns an object that creates eight tables with
 * their indexes and foreign keys on a fresh file, drops them on a destructive reset, turns on
 * foreign-key enforcement on every open, and checks each table's live shape against an expected
 * one before use. Routes own revisions and revisions own waypoints, library items point at a place
 * or a route, and each of these links deletes children on cascade, while the sync tables refer to
 * library items by id alone. The table lists in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables describe the same eight tables and must change
 * together. The one DAO is built lazily on first request and then reused.
 */
package dev.brinotec.kestrel.core.library.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ObjectPropertyNaming", "ConstPropertyName", "ClassName")
public class KestrelDatabase_Impl : KestrelDatabase() {
  /**
   * Called by the base class to get the delegate that creates, migrates and validates the schema
   * when the file is opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, here 2. The first string matches the identity
    // value that createAllTables writes into room_master_table; on open, Room compares the stored
    // value with these strings to tell whether the file was built from this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "ca31ac6542d7f35fc7552b09839c5db4", "00a570be214af1cd6e83af5d9c0575fe") {
      // Runs on an empty database. Every statement uses IF NOT EXISTS, so running it again over
      // existing tables leaves them and their rows alone.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id is TEXT with no autoincrement, so callers must supply a unique key for each
        // place. Tags are kept as one JSON string in tags_json, and the timestamps are INTEGER
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` TEXT NOT NULL, `remote_id` TEXT, `name` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `description` TEXT, `tags_json` TEXT NOT NULL, `sync_status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // remote_id may be null, and SQLite treats each null as distinct in a unique index. Many
        // unsynced places with null remote_id can coexist, but a second row with the same non-null
        // remote_id breaks the constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_places_remote_id` ON `places` (`remote_id`)")
        // current_revision_id is NOT NULL but has no foreign key, so it may name a revision that
        // does not exist yet. A route row must exist before its revisions, because route_revisions
        // references routes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`id` TEXT NOT NULL, `remote_id` TEXT, `name` TEXT NOT NULL, `description` TEXT, `default_speed_kmh` REAL NOT NULL, `mode` TEXT NOT NULL, `current_revision_id` TEXT NOT NULL, `sync_status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_routes_remote_id` ON `routes` (`remote_id`)")
        // Non-unique index for finding the route that currently points at a given revision.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_routes_current_revision_id` ON `routes` (`current_revision_id`)")
        // Deleting a route cascades to all of its revisions. Nothing here keeps revision_number
        // unique within a route.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_revisions` (`id` TEXT NOT NULL, `remote_id` TEXT, `route_id` TEXT NOT NULL, `revision_number` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`route_id`) REFERENCES `routes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_route_revisions_remote_id` ON `route_revisions` (`remote_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_revisions_route_id` ON `route_revisions` (`route_id`)")
        // speed_kmh and pause_seconds are nullable. Deleting a revision cascades to its waypoints.
        // Nothing here keeps a sequence value unique within a revision.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `waypoints` (`id` TEXT NOT NULL, `route_revision_id` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `speed_kmh` REAL, `pause_seconds` REAL, PRIMARY KEY(`id`), FOREIGN KEY(`route_revision_id`) REFERENCES `route_revisions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Column order matters: a query that filters on route_revision_id can read the matching
        // waypoints already ordered by sequence from this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_waypoints_route_revision_id_sequence` ON `waypoints` (`route_revision_id`, `sequence`)")
        // place_id and route_id are both nullable, and the schema does not require exactly one of
        // them to be set. Example: deleting route R removes its revisions, their waypoints and
        // every library item whose route_id is R. Pending changes and conflicts for those items
        // stay, because those tables have no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_items` (`id` TEXT NOT NULL, `remote_id` TEXT, `kind` TEXT NOT NULL, `place_id` TEXT, `route_id` TEXT, `sort_order` INTEGER NOT NULL, `last_used_at` INTEGER, `sync_status` TEXT NOT NULL, `remote_version` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`place_id`) REFERENCES `places`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`route_id`) REFERENCES `routes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_library_items_remote_id` ON `library_items` (`remote_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_items_place_id` ON `library_items` (`place_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_items_route_id` ON `library_items` (`route_id`)")
        // Supports listing library items ordered by sort_order without a separate sort step.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_items_sort_order` ON `library_items` (`sort_order`)")
        // Plain key/value store. The key is the primary key, so writing an existing key either
        // conflicts or replaces the row, depending on the insert used.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // library_item_id is indexed but not a foreign key, so these rows outlive the item they
        // name. base_version is nullable, while payload_json is required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_changes` (`id` TEXT NOT NULL, `library_item_id` TEXT NOT NULL, `client_mutation_id` TEXT NOT NULL, `type` TEXT NOT NULL, `base_version` INTEGER, `payload_json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_sync_changes_library_item_id` ON `pending_sync_changes` (`library_item_id`)")
        // Holds the local and the cloud snapshot side by side as JSON text, and the remote version
        // as a required integer. pending_change_id is not a foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_conflicts` (`id` TEXT NOT NULL, `library_item_id` TEXT NOT NULL, `pending_change_id` TEXT NOT NULL, `kind` TEXT NOT NULL, `base_version` INTEGER, `remote_version` INTEGER NOT NULL, `local_snapshot_json` TEXT NOT NULL, `cloud_snapshot_json` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_conflicts_library_item_id` ON `sync_conflicts` (`library_item_id`)")
        // room_master_table stores the identity value that Room reads on later opens to detect a
        // schema change.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, even if this block runs more than
        // once.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ca31ac6542d7f35fc7552b09839c5db4')")
      }

      // Drops the same eight tables that createAllTables makes. room_master_table is not in this
      // list.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `places`")
        connection.execSQL("DROP TABLE IF EXISTS `routes`")
        connection.execSQL("DROP TABLE IF EXISTS `route_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `waypoints`")
        connection.execSQL("DROP TABLE IF EXISTS `library_items`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_changes`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_conflicts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so that observers of the tables named in
        // createInvalidationTracker are told when rows change.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, so that trigger cleanup happens before tables are altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Goes through the tables in a fixed order. For each one it builds the expected TableInfo,
      // reads the live table and returns at the first mismatch; the result is valid only when all
      // eight match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments: name, type affinity, not-null flag, position in the primary key (1 for
        // the sole key column, 0 for none), default value (none) and origin.
        _columnsPlaces.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("tags_json", TableInfo.Column("tags_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments: name, unique flag, columns and a sort order for each column. These must
        // match the CREATE INDEX statement exactly, or validation fails.
        _indicesPlaces.add(TableInfo.Index("index_places_remote_id", true, listOf("remote_id"), listOf("ASC")))
        val _infoPlaces: TableInfo = TableInfo("places", _columnsPlaces, _foreignKeysPlaces, _indicesPlaces)
        // read inspects the table as it exists in the open file, including its columns, foreign
        // keys and indexes.
        val _existingPlaces: TableInfo = read(connection, "places")
        // The check fails on any difference in a column's type, nullability or key position, or in
        // any foreign key or index. For example, a migration that forgets index_places_remote_id
        // makes the open fail here.
        if (!_infoPlaces.equals(_existingPlaces)) {
          // The failure message names the table and its entity class, then prints the expected and
          // found descriptions so the difference can be read directly.
          return RoomOpenDelegate.ValidationResult(false, """
              |places(dev.brinotec.kestrel.core.library.db.PlaceEntity).
              | Expected:
              |""".trimMargin() + _infoPlaces + """
              |
              | Found:
              |""".trimMargin() + _existingPlaces)
        }
        // Routes get two indexes and no foreign keys, matching the CREATE statements for routes.
        val _columnsRoutes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("default_speed_kmh", TableInfo.Column("default_speed_kmh", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("current_revision_id", TableInfo.Column("current_revision_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutes.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRoutes.add(TableInfo.Index("index_routes_remote_id", true, listOf("remote_id"), listOf("ASC")))
        _indicesRoutes.add(TableInfo.Index("index_routes_current_revision_id", false, listOf("current_revision_id"), listOf("ASC")))
        val _infoRoutes: TableInfo = TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes)
        val _existingRoutes: TableInfo = read(connection, "routes")
        if (!_infoRoutes.equals(_existingRoutes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |routes(dev.brinotec.kestrel.core.library.db.RouteEntity).
              | Expected:
              |""".trimMargin() + _infoRoutes + """
              |
              | Found:
              |""".trimMargin() + _existingRoutes)
        }
        // Same expected-versus-live check for route_revisions, now including its foreign key to
        // routes.
        val _columnsRouteRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRouteRevisions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteRevisions.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteRevisions.put("route_id", TableInfo.Column("route_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteRevisions.put("revision_number", TableInfo.Column("revision_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteRevisions.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRouteRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments: referenced table, on-delete action, on-update action, local
        // columns and referenced columns. They mirror the REFERENCES clause in createAllTables.
        _foreignKeysRouteRevisions.add(TableInfo.ForeignKey("routes", "CASCADE", "NO ACTION", listOf("route_id"), listOf("id")))
        val _indicesRouteRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRouteRevisions.add(TableInfo.Index("index_route_revisions_remote_id", true, listOf("remote_id"), listOf("ASC")))
        _indicesRouteRevisions.add(TableInfo.Index("index_route_revisions_route_id", false, listOf("route_id"), listOf("ASC")))
        val _infoRouteRevisions: TableInfo = TableInfo("route_revisions", _columnsRouteRevisions, _foreignKeysRouteRevisions, _indicesRouteRevisions)
        val _existingRouteRevisions: TableInfo = read(connection, "route_revisions")
        if (!_infoRouteRevisions.equals(_existingRouteRevisions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |route_revisions(dev.brinotec.kestrel.core.library.db.RouteRevisionEntity).
              | Expected:
              |""".trimMargin() + _infoRouteRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingRouteRevisions)
        }
        // Waypoints: two nullable REAL columns and a foreign key to route_revisions.
        val _columnsWaypoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaypoints.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("route_revision_id", TableInfo.Column("route_revision_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("speed_kmh", TableInfo.Column("speed_kmh", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("pause_seconds", TableInfo.Column("pause_seconds", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaypoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWaypoints.add(TableInfo.ForeignKey("route_revisions", "CASCADE", "NO ACTION", listOf("route_revision_id"), listOf("id")))
        val _indicesWaypoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // The order of the two columns must match the CREATE INDEX statement. Listing sequence
        // first would not match the live index.
        _indicesWaypoints.add(TableInfo.Index("index_waypoints_route_revision_id_sequence", false, listOf("route_revision_id", "sequence"), listOf("ASC", "ASC")))
        val _infoWaypoints: TableInfo = TableInfo("waypoints", _columnsWaypoints, _foreignKeysWaypoints, _indicesWaypoints)
        val _existingWaypoints: TableInfo = read(connection, "waypoints")
        if (!_infoWaypoints.equals(_existingWaypoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |waypoints(dev.brinotec.kestrel.core.library.db.WaypointEntity).
              | Expected:
              |""".trimMargin() + _infoWaypoints + """
              |
              | Found:
              |""".trimMargin() + _existingWaypoints)
        }
        // library_items is the only table with two foreign keys. Both must be present and must
        // cascade on delete for the check to pass.
        val _columnsLibraryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibraryItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("remote_id", TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("place_id", TableInfo.Column("place_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("route_id", TableInfo.Column("route_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("last_used_at", TableInfo.Column("last_used_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("sync_status", TableInfo.Column("sync_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("remote_version", TableInfo.Column("remote_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryItems.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This entry and the next must both match the live table. A file missing either REFERENCES
        // clause fails validation.
        _foreignKeysLibraryItems.add(TableInfo.ForeignKey("places", "CASCADE", "NO ACTION", listOf("place_id"), listOf("id")))
        _foreignKeysLibraryItems.add(TableInfo.ForeignKey("routes", "CASCADE", "NO ACTION", listOf("route_id"), listOf("id")))
        val _indicesLibraryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLibraryItems.add(TableInfo.Index("index_library_items_remote_id", true, listOf("remote_id"), listOf("ASC")))
        _indicesLibraryItems.add(TableInfo.Index("index_library_items_place_id", false, listOf("place_id"), listOf("ASC")))
        _indicesLibraryItems.add(TableInfo.Index("index_library_items_route_id", false, listOf("route_id"), listOf("ASC")))
        _indicesLibraryItems.add(TableInfo.Index("index_library_items_sort_order", false, listOf("sort_order"), listOf("ASC")))
        val _infoLibraryItems: TableInfo = TableInfo("library_items", _columnsLibraryItems, _foreignKeysLibraryItems, _indicesLibraryItems)
        val _existingLibraryItems: TableInfo = read(connection, "library_items")
        if (!_infoLibraryItems.equals(_existingLibraryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_items(dev.brinotec.kestrel.core.library.db.LibraryItemEntity).
              | Expected:
              |""".trimMargin() + _infoLibraryItems + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryItems)
        }
        // sync_state has no secondary indexes, so empty foreign-key and index sets are expected
        // here.
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncState.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncState.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_state(dev.brinotec.kestrel.core.library.db.SyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncState)
        }
        // pending_sync_changes is expected to have one index and no foreign keys.
        val _columnsPendingSyncChanges: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncChanges.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("library_item_id", TableInfo.Column("library_item_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("client_mutation_id", TableInfo.Column("client_mutation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("base_version", TableInfo.Column("base_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("payload_json", TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncChanges.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set is part of the expectation. Adding a REFERENCES clause to createAllTables
        // without adding it here would make every fresh database fail validation.
        val _foreignKeysPendingSyncChanges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncChanges: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingSyncChanges.add(TableInfo.Index("index_pending_sync_changes_library_item_id", false, listOf("library_item_id"), listOf("ASC")))
        val _infoPendingSyncChanges: TableInfo = TableInfo("pending_sync_changes", _columnsPendingSyncChanges, _foreignKeysPendingSyncChanges, _indicesPendingSyncChanges)
        val _existingPendingSyncChanges: TableInfo = read(connection, "pending_sync_changes")
        if (!_infoPendingSyncChanges.equals(_existingPendingSyncChanges)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_sync_changes(dev.brinotec.kestrel.core.library.db.PendingSyncChangeEntity).
              | Expected:
              |""".trimMargin() + _infoPendingSyncChanges + """
              |
              | Found:
              |""".trimMargin() + _existingPendingSyncChanges)
        }
        // The last table checked. A mismatch in any earlier table has already returned before this
        // point.
        val _columnsSyncConflicts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncConflicts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("library_item_id", TableInfo.Column("library_item_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("pending_change_id", TableInfo.Column("pending_change_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("base_version", TableInfo.Column("base_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("remote_version", TableInfo.Column("remote_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("local_snapshot_json", TableInfo.Column("local_snapshot_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("cloud_snapshot_json", TableInfo.Column("cloud_snapshot_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncConflicts.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncConflicts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncConflicts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index on library_item_id, used for finding the conflicts of one item.
        _indicesSyncConflicts.add(TableInfo.Index("index_sync_conflicts_library_item_id", false, listOf("library_item_id"), listOf("ASC")))
        val _infoSyncConflicts: TableInfo = TableInfo("sync_conflicts", _columnsSyncConflicts, _foreignKeysSyncConflicts, _indicesSyncConflicts)
        val _existingSyncConflicts: TableInfo = read(connection, "sync_conflicts")
        if (!_infoSyncConflicts.equals(_existingSyncConflicts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_conflicts(dev.brinotec.kestrel.core.library.db.SyncConflictEntity).
              | Expected:
              |""".trimMargin() + _infoSyncConflicts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncConflicts)
        }
        // Reached only when all eight tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty: no shadow tables and no views are tracked, only the eight base tables
   * listed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only tables named here raise change notifications. A new table left out of this list would
    // never notify its observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "places", "routes", "route_revisions", "waypoints", "library_items", "sync_state", "pending_sync_changes", "sync_conflicts")
  }

  /**
   * Deletes every row from the listed tables but keeps the schema. The true flag tells the base
   * class that the schema uses foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(true, "places", "routes", "route_revisions", "waypoints", "library_items", "sync_state", "pending_sync_changes", "sync_conflicts")
  }

  /**
   * Maps each DAO to the converter classes it needs. The base class uses this map to check that
   * the converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list for LibraryDao comes from LibraryDao_Impl, so it changes whenever that DAO's
    // converter needs change.
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class produces no automatic migrations for any version step.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, created on the first call.
   */
  public override fun libraryDao(): LibraryDao = _libraryDao.value

  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still build only one
   * LibraryDao_Impl, bound to this database.
   */
  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }
}
