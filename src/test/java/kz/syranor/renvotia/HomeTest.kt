/*
 * Tests the home screen. Game cards open each game, and server flags hide entries and are cached
 * under "settings.state" for a start without the server. A left swipe on the Сөзкөпір card opens a
 * game and is counted, and deep links open games but not a locked Сөзкөпір. The combined share is
 * copied once the games are finished, and a last test checks the settings text format. The helpers
 * poll the semantics tree instead of asserting, so `waitUntil` can retry them, and `saved` reads
 * persistence synchronously for the same reason.
 */
package kz.syranor.renvotia

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kz.syranor.renvotia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {
    /**
     * Returns a boolean instead of failing when no node matches, which is what a polling condition
     * needs.
     */
    private fun has(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    /**
     * The "Артқа" description only appears on a game screen, so its presence means a game is open.
     */
    private fun inGame() = has("Артқа")

    private fun saved(key: String) = runBlocking { persistLoad(key) }

    @Test
    fun homeShowsCardsAndOpensEachGame() {
        StubServer.flags["leaderboard_enabled"] = "0"
        launch()
        // Waits for the lock to go, so every card can be opened before clicking.
        waitFor { !has("Құлып") }
        for (title in listOf("Сөзділ", "Төртеу түгел", "Сөзкөпір")) {
            compose.onNodeWithText(title).performClick()
            waitFor(::inGame)
            compose.onNodeWithContentDescription("Артқа").performClick()
            waitFor { !inGame() }
        }
    }

    @Test
    fun flagsSwitchEntriesAndAreCachedForTheNextStart() {
        // Turning this flag off removes the Сөзкөпір card from home.
        StubServer.flags["sozkopir_enabled"] = "0"
        launch()
        waitForText("Рейтинг")
        waitForText("Баптаулар")
        compose.onNodeWithText("Сөзкөпір").assertDoesNotExist()
        // The server is stopped only after the settings are saved; otherwise the restart would
        // have nothing cached to show.
        waitFor { saved("settings.state") != null }
        StubServer.stop()
        restart()
        waitForText("Баптаулар")
        // With no server reachable, the cached flags alone decide what is shown.
        compose.onNodeWithText("Рейтинг").assertExists()
        compose.onNodeWithText("Сөзкөпір").assertDoesNotExist()
    }

    @Test
    fun swipeLeftOnSozkopirOpensTheRatingAndIsCounted() {
        launch()
        waitForText("Рейтинг")
        compose.onNodeWithText("Сөзкөпір").performTouchInput { swipeLeft() }
        waitFor(::inGame)
        // The swipe count is kept as text under "home.swipes".
        waitFor { saved("home.swipes") == "1" }
    }

    @Test
    fun deepLinksOpenTheirGameButNotALockedSozkopir() {
        // An empty release date leaves Сөзкөпір locked, which is what the refused deep link below
        // depends on.
        StubServer.flags["sozkopir_release_date"] = ""
        val app = launch("renvotia://torteu")
        waitFor(::inGame)
        compose.onNodeWithContentDescription("Артқа").performClick()
        // Waits until settings are saved, so the app knows the lock state before the next link
        // arrives.
        waitFor { saved("settings.state") != null }
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("renvotia://crossclimb")))
        // A refused link changes nothing on screen, so a fixed pause stands in for a condition to
        // wait on before checking.
        Thread.sleep(300)
        compose.waitForIdle()
        assertFalse(inGame())
        assertTrue(has("Құлып"))
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("renvotia://wordle")))
        waitFor(::inGame)
    }

    @Test
    fun combinedShareIsCopiedOnceAllGamesAreFinished() {
        // With Сөзкөпір locked, the two saved games below are enough for the combined share to be
        // offered.
        StubServer.flags["sozkopir_release_date"] = ""
        val context = ApplicationProvider.getApplicationContext<Context>()
        initAndroidPersistence(context)
        runBlocking {
            // The only guess equals the target, so this saved Wordle game counts as won today.
            persistSave("wordle.state", serializeWordleState(WordleSavedState(astanaDate, "аспан", listOf("аспан"))))
            persistSave("torteu.state", serializeTorteuState(TorteuSavedState(
                astanaDate, "p", TorteuStatus.WIN, 4, emptyList(), listOf(1, 2, 3, 4), listOf(listOf(1, 1, 1, 1)),
            )))
        }
        launch()
        waitForText("Нәтижені бөлісу")
        compose.onNodeWithText("Нәтижені бөлісу").performClick()
        waitForText("Нәтиже көшірілді!")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The expected text is built by the same block helpers from the same data, so this checks
        // what gets copied, not the format itself.
        assertEquals(
            buildCombinedShareText(listOf(wordleCombinedBlock(listOf("аспан"), "аспан"), torteuCombinedBlock(listOf(listOf(1, 1, 1, 1))))),
            clip,
        )
    }

    @Test
    fun settingsKeepDefaultsForMissingFlagsAndAreNullWithoutAny() {
        assertNull(deserializeSettings(null))
        // A reply with no settings keys, only now and err, reads as null rather than as defaults.
        assertNull(deserializeSettings("now=1\nerr=bad_request"))
        // Keys that are missing keep their defaults, and an empty release date gives the same
        // object as leaving it out.
        assertEquals(AppSettings(leaderboardEnabled = true), deserializeSettings("leaderboard_enabled=1\nsozkopir_release_date="))
        val all = AppSettings(false, false, true, "01.02.2026", true)
        assertEquals(all, deserializeSettings(serializeSettings(all)))
    }
}
