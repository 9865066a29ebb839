/*
 * Drives the favorites tab of MainActivity under Robolectric. It seeds one place and one route
 * through LibraryRepository, then checks the on-screen order after each of the manual, name and
 * recent sort buttons. Using a favorite must switch to the map tab and set its lastUsedAt, which
 * the recent sort then ranks first. Deleting must remove the entry, and KestrelPrefs must hold the
 * last sort clicked. The steps depend on their order: the name sort comes before using, so the
 * second 使用 button belongs to Zoo gate.
 */
package dev.brinotec.kestrel.feature.favorites

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.core.location.LatLng
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritesTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches only selectable nodes, so a tab label is not confused with the same text elsewhere
     * on screen.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    /**
     * Polls for up to 5 s until sorting the names by their nodes' vertical position gives the
     * order passed in. runCatching turns a missing or duplicated node into another poll rather
     * than a failure. For example, with Alpha loop at y=300 and Zoo gate at y=500,
     * expectOrder("Alpha loop", "Zoo gate") passes and the reverse keeps waiting.
     */
    private fun expectOrder(vararg names: String) = compose.waitUntil(5_000) {
        runCatching {
            names.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        }.getOrNull() == names.toList()
    }

    @Test
    fun savedFavoritesAreListedSortedUsedAndDeleted() {
        val library = LibraryRepository.get(compose.activity)
        // Seeded before the tab is opened, so both items are in the list when it first draws.
        runBlocking {
            library.addPlace("Zoo gate", 30.0, 120.0)
            library.addRoute(
                name = "Alpha loop",
                waypoints = listOf(LatLng(30.0, 120.0), LatLng(30.001, 120.0)),
                speedKmh = 10.0,
                mode = "Loop",
            )
        }
        tab("收藏").performClick()
        compose.onNodeWithText("手动").performClick()
        expectOrder("Zoo gate", "Alpha loop")
        compose.onNodeWithText("地点 · 30.00000, 120.00000").assertExists()
        compose.onNodeWithText("路线 · 2 个点 · 10.0 km/h").assertExists()

        compose.onNodeWithText("名称").performClick()
        expectOrder("Alpha loop", "Zoo gate")
        // Under the name sort Alpha loop comes first, so index 1 is the use button of Zoo gate.
        compose.onAllNodesWithText("使用")[1].performScrollTo().performClick()
        compose.waitUntil(5_000) { runCatching { tab("地图").assertIsSelected() }.isSuccess }
        // The sort mode passed here does not matter, because the entry is picked out by name.
        val zoo = runBlocking { library.items(FavoritesSortMode()).first() }.first { it.name == "Zoo gate" }
        assertNotNull(zoo.item.lastUsedAt)

        tab("收藏").performClick()
        compose.onNodeWithText("最近使用").performClick()
        // Zoo gate was just used, so the recent sort puts it ahead of Alpha loop, and index 1 of
        // the delete buttons now belongs to Alpha loop.
        expectOrder("Zoo gate", "Alpha loop")
        compose.onAllNodesWithText("删除")[1].performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Alpha loop").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Zoo gate").assertExists()

        // A fresh KestrelPrefs reads the persisted value, so this checks that the last sort click
        // was saved and not only held in UI state.
        val stored = runBlocking { KestrelPrefs(compose.activity).favoritesSortMode.first() }
        assertEquals(FavoritesSortMode(FavoritesSortMode.Mode.Recent), stored)
    }
}
