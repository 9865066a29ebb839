package dev.brinotec.kestrel.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import dev.brinotec.kestrel.MainActivity
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.data.MapLinkSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a run (README: "Run"), not a test: launches MainActivity under Robolectric,
 * prints the texts on its start screen and writes a picture of it to target/kestrel-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KestrelHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val billing = BillingServiceStandIn()

    init {
        AndroidKeyStoreStandIn.install()
        LocationServiceStandIn.install()
    }

    @Test
    fun run() {
        val maps = MapServicesStandIn()
        runBlocking { KestrelPrefs(compose.activity).setMapLinks(MapLinkSettings(maps.baseUrl, maps.baseUrl)) }
        runBlocking { KestrelPrefs(compose.activity).setCloudApiBaseUrl(CloudServer().baseUrl) }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Kestrel start screen:")
        texts.forEach { println("  $it") }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/kestrel-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
