/*
 * Checks track search against a local map services server. TrackSearchRepository is built with
 * both map links pointing at that server, and resolveTrackSearch, resolve, tracks and search are
 * run against its answers, alongside the pure splitVenueQuery and chooseTrack. The first test
 * reuses one TrackSearchState across three queries, so each query must overwrite the previous
 * result. The server is closed after every test.
 */
package dev.brinotec.kestrel.feature.map

import dev.brinotec.kestrel.core.data.MapLinkSettings
import dev.brinotec.kestrel.core.location.LatLng
import dev.brinotec.kestrel.core.location.RunningTrack
import dev.brinotec.kestrel.core.map.SearchPlace
import dev.brinotec.kestrel.core.map.TrackChoice
import dev.brinotec.kestrel.core.map.TrackResolution
import dev.brinotec.kestrel.core.map.TrackSearchRepository
import dev.brinotec.kestrel.core.map.VenueQuery
import dev.brinotec.kestrel.core.map.chooseTrack
import dev.brinotec.kestrel.core.map.splitVenueQuery
import dev.brinotec.kestrel.host.MapServicesStandIn
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackSearchTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which stop()
     * closes.
     */
    private val maps = MapServicesStandIn()
    private val repository = TrackSearchRepository(MapLinkSettings(maps.baseUrl, maps.baseUrl))

    @After
    fun stop() = maps.close()

    @Test
    fun searchResolvesTrack() = runTest {
        val state = TrackSearchState()
        val located = mutableListOf<LatLng>()
        state.query = "华中科技大学 西操场"
        // The callback receives the point the map should move to, which must equal the selected
        // track's center.
        resolveTrackSearch(state, repository) { located += it }
        assertEquals("西操场", state.selectedTrack?.name)
        assertEquals(state.selectedTrack?.center, located.single())
        assertNull(state.error)
        // An unnamed lone track is taken and shown under the school's name.
        state.query = "第十一中学"
        resolveTrackSearch(state, repository) { located += it }
        assertEquals("武汉市第十一中学 · 跑道", state.selectedTrack?.name)
        // Two tracks no name tells apart are offered as a choice, nearest first.
        state.query = "华中科技大学 珞喻路"
        resolveTrackSearch(state, repository) { located += it }
        // Both the order, nearest first, and the needsChoice flag are compared in one assertion.
        assertEquals(listOf("西操场", "东操场") to true, state.tracks.map { it.name } to state.needsChoice)
    }

    @Test
    fun containerFallbackDuplicateOvalsAndRelationRings() = runTest {
        assertEquals(VenueQuery("清华大学", "东操场"), splitVenueQuery(" 清华大学东操场 "))
        // A school name with no venue part after it does not split and gives null.
        assertNull(splitVenueQuery("华中科技大学"))
        // No place holds the whole text: the venue is searched inside the university's box.
        val east = repository.resolve("华中科技大学东操场") as TrackResolution.Resolved
        assertEquals("东操场", east.track.name)
        // A second way drawn over the east oval is dropped.
        assertEquals(listOf("东操场", "西操场"), repository.tracks(east.place).map { it.name })
        // The relation's inner ring (about 400 m), not its outer one, is the track.
        val south = (repository.resolve("华中师范大学") as TrackResolution.Resolved).track
        // The track must have a negative id and a length under 450 m, a limit the outer ring would
        // exceed.
        assertEquals("南操场" to true, south.name to (south.id < 0 && south.lengthMeters < 450))
    }

    @Test
    fun chooseTrackTiesAndContradictedDirections() {
        val center = LatLng(30.0, 114.0)
        // The tracks differ only in longitude, lying id/1000 degrees east of the center, so a
        // higher id is farther away.
        fun track(id: Long, name: String) = RunningTrack(id, name, listOf(LatLng(30.0, 114.0 + id / 1000.0)))
        val west = track(1, "西区田径场")
        val east = track(2, "东区田径场")
        val eastPitch = track(3, "东区操场")
        // The query's 西区 part picks out 西区田径场 even though the venue word differs, so the choice is
        // confident and carries its reason text.
        assertEquals(TrackChoice.Confident(west, "按名称匹配到「西区田径场」"), chooseTrack("西区操场", center, listOf(east, west)))
        // Two east tracks match the name equally well, so both are offered in distance order (id 2
        // before id 3) and the west track is dropped.
        assertEquals(listOf(east, eastPitch), (chooseTrack("东区跑道", center, listOf(eastPitch, west, east)) as TrackChoice.NeedsChoice).tracks)
        // A lone track whose direction contradicts the query is offered, not taken.
        assertEquals(listOf(east), (chooseTrack("西操场", center, listOf(east)) as TrackChoice.NeedsChoice).tracks)
    }

    @Test
    fun requestsAreSpacedCachedAndStatusChecked() = runTest {
        fun place(i: Int) = SearchPlace("p$i", "", LatLng(10.0 + i, 10.0))
        // Virtual time from runTest is added to real elapsed time, so the check holds whether the
        // spacing uses delay or a real wait.
        val (virtual, real) = currentTime to System.nanoTime()
        repository.tracks(place(0))
        repository.tracks(place(1))
        // Two uncached requests must span at least 1,100 ms combined.
        assertTrue(currentTime - virtual + (System.nanoTime() - real) / 1_000_000 >= 1_100)
        // Places 1 to 16 are requested in turn. Place 16 is then answered without the clock
        // moving, while place 0 moves it again, so place 0 is no longer cached.
        for (i in 1..16) repository.tracks(place(i))
        val beforeHit = currentTime
        repository.tracks(place(16))
        assertEquals(beforeHit, currentTime)
        repository.tracks(place(0))
        assertTrue(currentTime > beforeHit)

        // With the search URL under /gone, the search must fail with a message containing 404.
        val failing = TrackSearchRepository(MapLinkSettings("${maps.baseUrl}/gone", maps.baseUrl))
        assertTrue(runCatching { failing.search("华中科技大学") }.exceptionOrNull()!!.message!!.contains("404"))
        val state = TrackSearchState().apply { query = "华中科技大学" }
        // state.resolve turns that failure into the user-facing error text and clears loading.
        state.resolve(failing) {}
        assertEquals("地图数据加载失败，请检查网络后重试" to false, state.error to state.loading)
    }
}
