/*
 * Checks the local library database and the settings store through the real KestrelDatabase,
 * LibraryRepository and KestrelPrefs. The column helper runs raw SQL through Room and returns
 * column 0 of every row as text. With it, the tests count rows left in each table and read the
 * pending-sync queue. The tests cover three things: deletes cascading through every related table,
 * Room refusing a file whose schema does not match, and settings writes that keep JSON fields the
 * app does not model.
 */
package dev.brinotec.kestrel.core.library

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.room.util.performSuspending
import androidx.test.core.app.ApplicationProvider
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.Keys
import dev.brinotec.kestrel.core.data.prefStore
import dev.brinotec.kestrel.core.library.db.KestrelDatabase
import dev.brinotec.kestrel.core.location.LatLng
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * KestrelDatabase.get gives the app's database, so library and the SQL helper see the same
     * tables.
     */
    private val db = KestrelDatabase.get(context)
    private val library = LibraryRepository(db.libraryDao())

    /**
     * Collects getText(0) of each row. A COUNT(*) therefore comes back as a string such as "0".
     */
    private suspend fun column(sql: String): List<String> = performSuspending(db, true, false) { connection ->
        connection.prepare(sql).use { statement -> buildList { while (statement.step()) add(statement.getText(0)) } }
    }

    @Test
    fun deletingCascadesToRevisionsWaypointsAndItems_andAPlaceNeverUploadedLeavesNothingQueued() = runBlocking {
        library.addPlace("P", 1.0, 2.0)
        library.addRoute(name = "R", waypoints = listOf(LatLng(1.0, 2.0), LatLng(1.1, 2.0)), speedKmh = 8.0, mode = "Once")
        val items = library.items(FavoritesSortMode()).first()
        // The route's two waypoints are read back with it.
        assertEquals(2, items.single { it.name == "R" }.waypoints.size)
        items.forEach { library.delete(it.item.id) }
        val tables = listOf("places", "routes", "route_revisions", "waypoints", "library_items")
        // Expects a count of "0" in each of the five tables, so deleting both items left no
        // revisions, waypoints or other rows behind.
        assertEquals(tables.map { "0" }, tables.map { column("SELECT COUNT(*) FROM $it").single() })
        // Neither item was ever synced, so their deletes queue no changes to push.
        assertEquals(emptyList<String>(), column("SELECT type FROM pending_sync_changes"))
    }

    @Test
    fun openingAFileOfAnotherShapeFailsValidation() {
        // Creates old.db with only a sync_state table whose shape differs from the entity's. The
        // file is closed before Room opens it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }, null)
            .apply { execSQL("CREATE TABLE sync_state (key TEXT PRIMARY KEY)") }.close()
        val old = Room.databaseBuilder(context, KestrelDatabase::class.java, "old.db").build()
        // Room opens and validates the file on the first query. The error is kept, not thrown.
        val error = runCatching { runBlocking { old.libraryDao().maxSortOrder() } }.exceptionOrNull()
        // The message must name the sync_state table and the entity it failed to match. The error
        // is passed in as the assertion message.
        assertTrue("$error", "sync_state(dev.brinotec.kestrel.core.library.db.SyncStateEntity)" in error?.message.orEmpty())
    }

    @Test
    fun settingsWritesKeepUnknownJsonFields() = runBlocking {
        // Stores JSON with a pinned field that FavoritesSortMode does not set here.
        context.prefStore.edit { it[Keys.FAVORITES_SORT] = """{"mode":"Manual","pinned":["x"]}""" }
        KestrelPrefs(context).setFavoritesSortMode(FavoritesSortMode(FavoritesSortMode.Mode.Alphabetical))
        // Only mode changes. The pinned array is written back untouched.
        assertEquals("""{"mode":"Alphabetical","pinned":["x"]}""", context.prefStore.data.first()[Keys.FAVORITES_SORT])
        assertEquals(FavoritesSortMode.Mode.Alphabetical, KestrelPrefs(context).favoritesSortMode.first().mode)
    }
}
