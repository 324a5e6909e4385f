/*
 * Plays Сөзділ through the UI. Today's target is `WORDS[epochDay % WORDS.size]`. A guess colours
 * its row, a win shows stats and a share text, short and unknown words are refused, and the game
 * is restored after a restart. The secret word unlocks Сөзкөпір for the day. Tiles are counted
 * through nodes that carry a StateDescription, so six counted tiles means one scored six-letter
 * row.
 */
package kz.syranor.renvotia

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kz.syranor.renvotia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test

class WordleTest : AppTestBase() {
    /**
     * For example, with 500 words, day 20455 gives index 455.
     */
    private val target get() = WORDS[(astanaEpochDay % WORDS.size).toInt()]

    private fun key(k: String) = compose.onNodeWithTag("key:$k").performClick()

    private fun type(word: String) {
        word.forEach { key("$it") }
        // Each word ends with the enter key, so `type` submits a whole guess.
        key(KEY_ENTER)
    }

    private val tile = SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription)

    private fun coloured() = compose.onAllNodes(tile).fetchSemanticsNodes().size

    private fun locked() = compose.onAllNodesWithContentDescription("Құлып").fetchSemanticsNodes().isNotEmpty()

    private fun saved(key: String) = runBlocking { persistLoad(key) }

    /** Opens Сөзділ; keys count once the saved game is read, so a probe letter is typed until it shows. */
    private fun open() {
        compose.onNodeWithText("Сөзділ").performClick()
        // Taps before the game is read are ignored; the first probe that lands shows "Ъ" and stops
        // the loop, and backspace then clears it so the row starts empty.
        compose.waitUntil(5_000) { key("ъ"); compose.onAllNodesWithText("Ъ").fetchSemanticsNodes().isNotEmpty() }
        key(KEY_BACKSPACE)
    }

    @Test
    fun guessColoursItsRowAndWinShowsStatsAndShares() {
        launch()
        open()
        // Takes a word other than the target, so the first guess cannot end the game.
        val first = WORDS.first { it != target }
        type(first)
        compose.waitUntil { coloured() == 6 }
        type(target)
        waitForText("Жарайсыз!")
        waitForText("Ойналды")
        compose.onNodeWithText("100").assertExists()
        compose.onNodeWithText("Бөлісу").performClick()
        waitForText("Нәтиже көшірілді!")
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // The expected body comes from `wordleShareBody` with the same two guesses and target.
        assertEquals(wordleShareBody(listOf(first, target), target), clip!!.primaryClip!!.getItemAt(0).text.toString())
        // Waits until the saved stats record this one win.
        compose.waitUntil { deserializeWordleStats(saved(WORDLE_STATS_KEY))?.gamesWon == 1 }
    }

    @Test
    fun shortAndUnknownWordsAreRefused() {
        launch()
        open()
        type("ақ")
        waitForText("Әріп жеткіліксіз")
        // The refused short row keeps its letters, so this makes "ақақақ", six letters, which is
        // then refused as not in the word list.
        type("ақақ")
        waitForText("Сөздікте жоқ сөз")
        // Neither refused row is scored, so no tile is coloured.
        assertEquals(0, coloured())
    }

    @Test
    fun todaysGameRestoresAfterRestart() {
        launch()
        open()
        type(WORDS.first { it != target })
        // Waits for the game to be saved, so the restart has a state to restore.
        compose.waitUntil { saved(WORDLE_STATE_KEY) != null }
        restart()
        compose.onNodeWithText("Сөзділ").performClick()
        compose.waitUntil(5_000) { coloured() == 6 }
    }

    @Test
    fun secretWordUnlocksSozkopirForToday() {
        // An empty release date keeps Сөзкөпір locked until the secret word is typed.
        StubServer.flags["sozkopir_release_date"] = ""
        launch()
        compose.waitUntil(5_000, ::locked)
        open()
        type(CROSSCLIMB_SECRET_WORD)
        waitForText("Сөзкөпір бүгін ашық!")
        // The unlock key holds today's date, so the unlock lasts only for today.
        compose.waitUntil { saved(CROSSCLIMB_UNLOCK_KEY) == astanaDate }
        // The secret word is not scored as a guess, so no tiles are coloured.
        assertEquals(0, coloured())
        compose.onNodeWithContentDescription("Артқа").performClick()
        compose.waitUntil(5_000) { !locked() }
    }
}
