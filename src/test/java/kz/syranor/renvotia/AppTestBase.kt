package kz.syranor.renvotia

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kz.syranor.renvotia.stubs.StubServer
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs MainActivity under Robolectric against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    private var current: ActivityController<MainActivity>? = null

    @Before fun startHost() {
        StubServer.reset()
        StubServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "kz.syranor.renvotia.resources.AndroidContextProvider")
    }

    /** Ends the test's activity, so that none of its work reaches the next test. */
    @After fun stopApp() {
        current?.pause()?.stop()?.destroy()
    }

    /** Starts MainActivity (a VIEW intent for [deepLink]) and waits for the flags and until no progress indicator shows. */
    fun launch(deepLink: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (deepLink != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(deepLink)
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        current = c
        val busy = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        compose.waitUntil(10_000) { compose.onAllNodes(busy).fetchSemanticsNodes().isEmpty() }
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("renvotia_state", 0)
        compose.waitUntil(5_000) { prefs.contains("settings.state") }
        return c
    }

    /** Destroys the current activity and launches a new one; the saved prefs stay. */
    fun restart(): ActivityController<MainActivity> {
        current?.pause()?.stop()?.destroy()
        return launch()
    }

    /** Waits up to 5 s for a node with [text]. */
    fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
