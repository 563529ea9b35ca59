package io.github.zenvevio.cloudstream

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import io.github.zenvevio.standin.StandIns
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test): the host's part only. Robolectric builds the
 * Application named in the manifest and MainActivity through its lifecycle, as a device does; the
 * intro runs out, then the texts on screen are printed and a screenshot is written to target/.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        app.waitForIdle()
        val root = app.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("On screen:")
        texts(root).distinct().forEach { println("  $it") }
        val shot = File("target/start.png")
        runCatching {
            shot.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
        }.onFailure { println("No screenshot: ${it.javaClass.simpleName} (Robolectric's native graphics draw on x86 only)") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            StandIns.startAll()
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
