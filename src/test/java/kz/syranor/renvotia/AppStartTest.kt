/*
 * Starts the app, optionally with a deep link from a system property, and lets Compose settle. It
 * then prints the text of every node that has text semantics and renders the window's decor view
 * to a PNG. Only a start without a link is asserted to reach the home screen.
 */
package kz.syranor.renvotia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity (deep link `-Drenvotia.deeplink`) against the stand-in; prints the screen's texts
 * and writes target/screenshot.png. Without a deep link it must show the home screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStartTest : AppTestBase() {
    @Test fun start() {
        // A blank property counts as no deep link.
        val link = System.getProperty("renvotia.deeplink")?.takeIf { it.isNotBlank() }
        val activity = launch(link).get()
        // About a second of idle waits in 50 ms steps, so delayed content can appear before the
        // texts are read.
        repeat(20) { Thread.sleep(50); compose.waitForIdle() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString(" ") }
        println("--- screen texts ---\n" + texts.joinToString("\n"))
        val root = activity.window.decorView
        // Sized to the decor view as laid out under the configured screen qualifiers.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The home screen is recognized by any text containing the name of the guessing game.
        if (link == null) assertTrue("home screen", texts.any { "Сөзділ" in it })
    }
}
