/*
 * Plays Crossclimb end to end through the Compose UI on top of `AppTestBase`, using the ladder
 * from the first line of stubs/crossclimb-ladders.txt. `chain` is the whole word chain, and
 * `ladder` is that chain without its two ends. `map` repeats the shuffle the app applies for
 * today, so row `s` on screen expects `ladder[map[s]]`. The first test checks that a wrong word is
 * rejected, a right word is accepted, and both survive a restart. The second uses a hint, fills
 * and drags the rows into order, types the two ends, and checks the placing and the share text.
 */
package kz.syranor.renvotia

import android.content.ClipboardManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kz.syranor.renvotia.stubs.StubServer
import org.junit.Assert.assertTrue
import org.junit.Test

class CrossclimbTest : AppTestBase() {
    /**
     * Cells are separated by " | ". A cell that `parseCell` cannot read becomes a word with an
     * empty clue.
     */
    private val chain: List<WordEntry> = File("stubs/crossclimb-ladders.txt").readLines()[0].split(" | ").map { parseCell(it) ?: WordEntry(it, "") }
    private val ladder = chain.subList(1, chain.size - 1)
    /**
     * Uses the same seed (today's epoch day) and the same size as the app, so `map[s]` is the
     * ladder index shown in row `s`. It is mutable because the drag test moves entries to follow
     * the rows it drags.
     */
    private val map = shuffledLadderOrder(astanaEpochDay.toInt(), ladder.size).toMutableList()

    private fun row(s: Int) = compose.onNodeWithTag("cc_row:$s")
    /**
     * No confirm key is pressed, so the tests rely on a row judging its word once all the letters
     * are in.
     */
    private fun type(w: String) = w.forEach { compose.onNodeWithTag("key:$it").performClick() }
    /**
     * Rows show each letter uppercased in its own cell, which is the form `assertTextEquals` gets
     * as varargs.
     */
    private fun letters(w: String) = w.map { it.uppercase() }.toTypedArray()
    /**
     * Tapping the row first makes it the target of the typed letters.
     */
    private fun fill(s: Int) = row(s).performClick().also { type(ladder[map[s]].word) }
    private fun open() {
        compose.onNodeWithText("Сөзкөпір").performClick()
        // The puzzle does not appear at once, so this waits up to 5 s for row 0 to exist.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("cc_row:0").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun wrongWordShakesRightOneIsFoundAndGameRestores() {
        // With the leaderboard off, opening the game skips the name dialog that `LeaderboardTest`
        // shows appearing when it is on.
        StubServer.flags["leaderboard_enabled"] = "0"
        launch()
        open()
        row(0).performClick()
        type("ааа")
        compose.waitForIdle()
        // The wrong word leaves all three cells empty, and the row's clue stays on screen.
        row(0).assertTextEquals("", "", "")
        compose.onNodeWithText(ladder[map[0]].clue).assertExists()
        fill(0)
        row(0).assertTextEquals(*letters(ladder[map[0]].word))
        // After a right word, the next row's clue is shown.
        compose.onNodeWithText(ladder[map[1]].clue).assertExists()
        // After a restart, the filled row and the next clue come back from saved state.
        restart()
        open()
        row(0).assertTextEquals(*letters(ladder[map[0]].word))
        compose.onNodeWithText(ladder[map[1]].clue).assertExists()
    }

    @Test fun hintDragAndEndsWinAndPlaceReachesServer() {
        initAndroidPersistence(ApplicationProvider.getApplicationContext())
        // Registering and saving an identity lets the finished game submit a score and show a
        // place.
        runBlocking { saveIdentity((apiRegister(newDeviceId(), "climber_1") as ApiResult.Ok).value) }
        launch()
        open()
        compose.onNodeWithTag("cc_hint").performClick()
        // The loop starts at row 1 and never types row 0, so the game relies on the hint above to
        // fill it.
        for (s in 1 until ladder.size) fill(s)
        compose.waitForIdle()
        // `pitch` is the distance between the tops of two neighbouring rows, which turns a move of
        // `n` slots into a drag of `n` rows of pixels.
        val pitch = row(1).fetchSemanticsNode().boundsInRoot.top - row(0).fetchSemanticsNode().boundsInRoot.top
        // A fully descending map is already a valid order (the ladder reversed), so it is left
        // alone. Otherwise this is an insertion sort: slots before `t` already hold 0..t-1, so `s
        // >= t` and each drag goes upward. For example, `[2, 0, 1]` becomes `[0, 2, 1]`, then `[0,
        // 1, 2]`.
        if (map != map.sortedDescending()) for (t in map.indices) {
            val s = map.indexOf(t)
            if (s == t) continue
            row(s).performTouchInput { swipe(center, center.copy(y = center.y - (s - t) * pitch), 400) }
            // Moves the entry in `map` the same way the drag moved the row, so later `indexOf`
            // calls match the screen.
            map.add(t, map.removeAt(s))
        }
        compose.waitForIdle()
        compose.onNodeWithText(chain[0].clue).assertExists()
        val ends = listOf(chain.first().word, chain.last().word)
        (if (map[0] == 0) ends else ends.reversed()).forEach { type(it) }
        // Only this user has submitted a score, so the place is 1 of 1.
        waitForText("Орныңыз: 1 / 1")
        compose.onNodeWithText("Бөлісу").performClick()
        waitForText("Нәтиже көшірілді")
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Сөзкөпір #31\n") && clip.endsWith("1 рет көмек сұрадым 🤭\uFE0F"))
    }
}
