/*
 * Runs one end-to-end sync scenario against a local CloudServer. A place saved locally before
 * sign-in must reach the server once signed in, and a place added on the server must appear in the
 * favorites tab after Sync now. A session revoked on the server must turn the next sync into a
 * sign-out without losing either place. The setup matches the account card tests: the main looper
 * is flushed after each test, Compose runs on a StandardTestDispatcher, and the server is stopped
 * afterwards.
 */
package dev.brinotec.kestrel.feature.options

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.host.CloudServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CloudSyncTest {
    /**
     * Order 0 makes this the outer rule, so its flush runs after the compose rule has closed the
     * activity.
     */
    @get:Rule(order = 0)
    val flushMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * This user has no recovery code; the one-time code is the only second factor used.
     */
    private val server = CloudServer().apply { addUser("ada", "pw", "totp-secret") }

    @After
    fun stop() = server.stop()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aFavoriteSavedHereReachesTheCloud_andOneAddedThereAppearsInFavoritesAfterSync_untilTheSessionIsRevoked() {
        // Saved before sign-in, so it can only reach the server through the sync that sign-in
        // starts.
        runBlocking { LibraryRepository.get(compose.activity).addPlace("Home gate", 30.0, 120.0) }
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        compose.onAllNodesWithText("展开")[0].performClick()
        compose.onNodeWithText("API base URL").performTextReplacement(server.baseUrl)
        click("Save API base URL")
        waitFor("Saved API base URL")
        compose.onNodeWithText("Username").performTextInput("ada")
        compose.onNodeWithText("Password").performTextInput("pw")
        compose.onNodeWithText("One-time code").performTextInput(server.totp("ada"))
        click("Sign in")
        waitFor("Signed in as ada")
        // The server already holds the local place by the time the signed-in message shows.
        assertEquals(listOf("Home gate"), server.placeNames("ada"))
        // Waits until the card reports no pending changes left to send.
        waitFor("Pending changes: 0")

        // Added only on the server, so the app can only get it through Sync now.
        server.putPlace("ada", "Cloud track", 30.1, 120.1)
        click("Sync now")
        waitFor("Sync complete")
        server.sessions.values.single().revokedAt = "2026-08-01T00:00:00Z" // revoked on the web side
        click("Sync now")
        waitFor("Session expired. Please sign in again.")
        compose.onNodeWithText("Username").assertExists()
        // After the session expires, the pulled place stays in favorites next to the local one.
        compose.onNode(hasText("收藏") and isSelectable()).performClick()
        compose.onNodeWithText("Cloud track").assertExists()
        compose.onNodeWithText("Home gate").assertExists()
    }
}
