/*
 * Exercises the cloud account card in settings against a local CloudServer. It covers password
 * sign-in with a one-time code, single-use recovery codes, OIDC through a browser redirect, QR
 * sign-in with a scan value set on GmsBarcodeScanning, token refresh and sign-out. Each test opens
 * the settings tab and expands the first group, and all but the QR tests save the server's base
 * URL first. The card runs on a 411×1600 dp screen, Compose runs on a StandardTestDispatcher, and
 * tearDown resets the scanner fields so that one test's QR value cannot reach the next.
 */
package dev.brinotec.kestrel.feature.options

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.host.CloudServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CloudAccountCardTest {
    // Runs what the closed activity left on the main looper (a cursor blink's snapshot apply): the
    // next test's Compose waits for it otherwise.
    @get:Rule(order = 0)
    val flushMainLooper = TestRule { base, _ ->
        object : Statement() {
            // idle() runs after the test whatever its outcome, so the main looper is empty before
            // the next test starts.
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    // Effects run on the test clock's thread, not inline on the IO threads that resume them.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * One user with a password, a TOTP secret and a single recovery code.
     */
    private val server = CloudServer().apply { addUser("ada", "pw", "totp-secret", "rc-1") }

    @After
    fun tearDown() {
        // The scanner fields are set on GmsBarcodeScanning itself rather than on this instance, so
        // they go back to their defaults here before the next test.
        server.stop()
        GmsBarcodeScanning.inFrontOfCamera = null
        GmsBarcodeScanning.moduleAvailable = true
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openCard(saveUrl: Boolean = true) {
        compose.onNode(hasText("设置") and isSelectable()).performClick()
        compose.onAllNodesWithText("展开")[0].performClick() // 连接与诊断
        // The QR tests skip saving because the QR sign-in fills in the URL itself.
        if (!saveUrl) return
        compose.onNodeWithText("API base URL").performTextReplacement(server.baseUrl)
        click("Save API base URL")
        waitFor("Saved API base URL")
    }

    private fun signIn(code: String, recovery: Boolean = false) {
        compose.onNodeWithText("Username").performTextInput("ada")
        compose.onNodeWithText("Password").performTextInput("pw")
        // The card's only toggle switches the code field to recovery mode.
        if (recovery) compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText(if (recovery) "Recovery code" else "One-time code").performTextInput(code)
        click("Sign in")
    }

    @Test
    fun signsInWithTotp() {
        openCard()
        // server.totp yields a code that is valid now for the user.
        signIn(server.totp("ada"))
        waitFor("Signed in as ada")
        assertEquals("ada", server.sessions.values.single().username)
    }

    @Test
    fun recoveryCodeSignsInOnce_thenIsAWrongCode() {
        openCard()
        signIn("rc-1", recovery = true)
        waitFor("Signed in as ada")
        click("Sign out")
        waitFor("Signed out")
        // The same recovery code is refused the second time, and the sign-in form stays on screen.
        signIn("rc-1", recovery = true)
        waitFor("Wrong one-time or recovery code")
        compose.onNodeWithText("Username").assertExists()
    }

    @Test
    fun oidcSignInResumesFromTheCallbackIntent_andShowsARefusal() {
        openCard()
        fun browse() {
            click("Sign in with OIDC")
            waitFor("Continue sign-in in your browser")
            // The browser intent carries the authorize URL, which must point at the test server.
            val authorize = shadowOf(compose.activity).nextStartedActivity.dataString!!
            assertTrue(authorize.startsWith(server.baseUrl))
            val browser = URL(authorize).openConnection() as HttpURLConnection
            // Redirects are not followed, so the Location header holds the callback URL itself.
            browser.instanceFollowRedirects = false
            val callback = Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
            // The callback reaches the running activity through onNewIntent on the UI thread, as a
            // deep link would.
            compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, callback) }
        }
        browse()
        // oidcUser is not set yet, so the callback carries a refusal.
        waitFor("The identity provider refused the sign-in")
        server.oidcUser = "ada"
        // The chosen method, Security key, must appear in the success message of the second
        // attempt.
        click("Security key")
        browse()
        waitFor("Signed in as ada with Security key")
    }

    @Test
    fun qrSignInSetsTheUrlClaimsPollsAndSaves() {
        openCard(saveUrl = false)
        val qr = server.showQrLogin("ada")
        // The scanner returns this value when the button is clicked.
        GmsBarcodeScanning.inFrontOfCamera = qr
        click("Sign in with QR code")
        // Approval comes after the scan, so the card must keep polling until the server decides.
        server.decideQrLogin(qr, approve = true)
        waitFor("Signed in as ada")
        // The URL field now holds the server's base URL, taken from the QR sign-in.
        compose.onNodeWithText(server.baseUrl).assertExists()
        assertEquals("ada", server.sessions.values.single().username)
    }

    @Test
    fun qrSignInErrors_refusedUnavailableCancelled() {
        openCard(saveUrl = false)
        click("Sign in with QR code")
        // Nothing before the camera is a cancel: no message, no error.
        compose.onAllNodesWithText("QR code", substring = true).assertCountEquals(1)
        // Making the module unavailable must produce its own message rather than a cancel.
        GmsBarcodeScanning.moduleAvailable = false
        click("Sign in with QR code")
        waitFor("The QR code scanner is not available on this device")
        GmsBarcodeScanning.moduleAvailable = true
        val qr = server.showQrLogin("ada")
        GmsBarcodeScanning.inFrontOfCamera = qr
        click("Sign in with QR code")
        server.decideQrLogin(qr, approve = false)
        waitFor("Sign-in was refused in the web app")
        // A refused QR login must leave no session on the server.
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun refreshRotatesTheTokens_untilTheSessionExpires() {
        openCard()
        signIn(server.totp("ada"))
        waitFor("Signed in as ada")
        val session = server.sessions.values.single()
        val refreshToken = session.refreshToken
        click("Refresh session")
        waitFor("Session refreshed")
        // session is the server's live object, so the rotated refresh token can be read from it
        // directly.
        assertNotEquals(refreshToken, session.refreshToken)
        // Setting revokedAt ends the session on the server, so the next refresh must sign the card
        // out.
        session.revokedAt = "2026-08-01T00:00:00Z"
        click("Refresh session")
        waitFor("Session expired. Please sign in again.")
        compose.onNodeWithText("Username").assertExists()
    }

    @Test
    fun signOutRevokesTheSession_retryingOnceAfterA401() {
        openCard()
        signIn(server.totp("ada"))
        waitFor("Signed in as ada")
        // With the access tokens expired, sign-out first gets a 401 and must retry once.
        server.expireAccessTokens()
        click("Sign out")
        waitFor("Signed out")
        // The session is marked revoked, which shows that the retried call reached the server.
        assertNotNull(server.sessions.values.single().revokedAt)
        compose.onNodeWithText("Sign in with QR code").assertExists()
    }
}
