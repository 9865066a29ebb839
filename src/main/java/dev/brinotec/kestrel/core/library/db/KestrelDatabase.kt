package dev.brinotec.kestrel.core.library.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The favorites library and its cloud sync bookkeeping; [KestrelDatabase_Impl] is its Room implementation. */
@Database(
    entities = [
        PlaceEntity::class, RouteEntity::class, RouteRevisionEntity::class, WaypointEntity::class,
        LibraryItemEntity::class, SyncStateEntity::class, PendingSyncChangeEntity::class, SyncConflictEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class KestrelDatabase : RoomDatabase() {
    abstract fun libraryDao(): LibraryDao

    companion object {
        private var instance: KestrelDatabase? = null
        private var openFor: Context? = null

        /** The one database of the application, opened on first use (again only for a new application, as in tests). */
        @Synchronized
        fun get(context: Context): KestrelDatabase {
            val app = context.applicationContext
            if (openFor !== app) {
                instance = Room.databaseBuilder(app, KestrelDatabase::class.java, "kestrel.db").build()
                openFor = app
            }
            return instance!!
        }
    }
}
