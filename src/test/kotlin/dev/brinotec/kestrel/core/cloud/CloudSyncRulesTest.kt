/*
 * Runs the cloud sync against a local CloudServer with one TOTP user. Local edits go through
 * LibraryRepository, and CloudSyncRepository reads the same DAO, so edits queued there are what a
 * sync pushes. Each test first syncs two places up, then changes the cloud copy and the local copy
 * separately. It then checks the local items, the server's records, the conflicts, the pending
 * count and the last error after another syncNow. Login happens before each test, and the server
 * is stopped after it.
 */
package dev.brinotec.kestrel.core.cloud

import androidx.test.core.app.ApplicationProvider
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.core.library.db.KestrelDatabase
import dev.brinotec.kestrel.host.CloudServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncRulesTest {
    /**
     * The user is added before any request, so the login in signIn can succeed.
     */
    private val server = CloudServer().apply { addUser("ada", "pw", "totp-secret") }
    private val auth = CloudAuthRepository(ApplicationProvider.getApplicationContext())
    private val dao = KestrelDatabase.get(ApplicationProvider.getApplicationContext()).libraryDao()
    private val library = LibraryRepository(dao)
    /**
     * Shares the DAO with library and the auth's API client, so queued local changes and tokens
     * are the ones this sync uses.
     */
    private val sync = CloudSyncRepository(dao, auth, HttpCloudSyncApi(auth.apiClient))

    @Before
    fun signIn() = runBlocking<Unit> {
        // The base URL must be set before the login, because the login request goes to that
        // address.
        auth.setCloudApiBaseUrl(server.baseUrl)
        auth.loginWithTotp("ada", "pw", server.totp("ada"))
    }

    @After
    fun stop() = server.stop()

    /**
     * Takes one snapshot of the library in the default sort order.
     */
    private suspend fun items() = library.items(FavoritesSortMode()).first()

    /** Two places synced up; then the cloud deletes one and renames the other, which is deleted here. */
    private suspend fun syncTwoPlaces(): List<String> {
        library.addPlace("Gym", 1.0, 2.0)
        library.addPlace("Park", 3.0, 4.0)
        sync.syncNow()
        // The returned cloud ids are destructured as gym and park in the next tests, so their
        // order follows the server map's key order.
        return server.libraries.getValue("ada").places.keys.toList()
    }

    @Test
    fun cloudDeletionsApply_aStaleDeleteIsKeptAsAConflictAndNotPutBack_afterA401Retry() = runBlocking {
        val (gym, park) = syncTwoPlaces()
        // The cloud drops Gym and renames Park, raising Park's cloud version. Locally, Park is
        // deleted after it was synced at version 1.
        server.deletePlace("ada", gym)
        server.putPlace("ada", "Park north", 3.0, 4.0, park)
        library.delete(items().single { it.name == "Park" }.item.id)
        // With access tokens expired, the first request of this sync gets a 401. The sync has to
        // sign in again and retry.
        server.expireAccessTokens()
        sync.syncNow()
        // Gym disappears through the cloud deletion. Park is already gone locally.
        assertEquals(emptyList<String>(), items().map { it.name })
        val conflict = sync.conflicts.first().single()
        // The local delete was based on version 1, but the cloud is at 2. It becomes a conflict
        // instead of being pushed.
        assertEquals(listOf("Park", "Park north", 1L, 2L), listOf(conflict.local.name, conflict.cloud.name, conflict.baseVersion, conflict.remoteVersion))
        // The conflicting delete is not left in the queue either.
        assertEquals(0, sync.pendingCount.first())
        // The cloud keeps the rename, so the stale delete was never applied there.
        assertEquals(listOf("Park north"), server.placeNames("ada"))
    }

    @Test
    fun onlyTheFirstFailureIsKept_andFailedChangesStayQueued() = runBlocking {
        // Both places are deleted in the cloud first, so both local deletes fail on upload.
        syncTwoPlaces().forEach { server.deletePlace("ada", it) }
        items().forEach { library.delete(it.item.id) }
        sync.syncNow()
        // The error names Gym, the first failure; the later failure does not replace it.
        assertEquals("Place Gym is not in the cloud", sync.syncState.first().lastError)
        // Both failed deletes stay queued for a later sync.
        assertEquals(2, sync.pendingCount.first())
    }
}
