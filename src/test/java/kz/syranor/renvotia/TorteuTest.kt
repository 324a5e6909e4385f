/*
 * Plays Төртеу through the UI on today's puzzle, chosen from stubs/torteu.csv by the same rules
 * the app uses. A right group is cleared, a wrong one costs a mistake, and both are restored after
 * a restart. Four wrong submits lose the game, reveal every group and give a share grid.
 */
package kz.syranor.renvotia

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class TorteuTest : AppTestBase() {
    /**
     * `!!` fails at setup if the CSV yields no puzzle.
     */
    private val puzzle = selectDailyTorteuPuzzle(parseTorteuCsv(File("stubs/torteu.csv").readText()))!!
    private val groups = puzzle.categories

    /**
     * Takes the text to wait for because a new game shows words while a restored one shows a
     * solved group's name.
     */
    private fun open(waitFor: String) {
        compose.onNodeWithText("Төртеу түгел").performClick()
        waitForText(waitFor)
    }

    private fun select(words: List<String>) = words.forEach { compose.onNodeWithText(it).performClick() }

    private fun submit() = compose.onNodeWithText("Жіберу").performClick()

    @Test
    fun rightGroupClearsWrongCostsMistakeAndGameRestores() {
        launch()
        open(groups[0].items[0])
        groups.flatMap { it.items }.forEach { compose.onNodeWithText(it).assertExists() }
        select(groups[0].items)
        submit()
        compose.onNodeWithText(groups[0].name).assertExists()
        compose.onNodeWithText(groups[0].items[0]).assertDoesNotExist()
        // Three words from group 1 and one from group 2 make a wrong guess, leaving 3 mistakes.
        select(groups[1].items.take(3) + groups[2].items[0])
        submit()
        compose.onNodeWithText("Қалған қателер: 3").assertExists()

        restart()
        open(groups[0].name)
        compose.onNodeWithText("Қалған қателер: 3").assertExists()
        compose.onNodeWithText(groups[0].items[0]).assertDoesNotExist()
        compose.onNodeWithText(groups[1].items[0]).assertExists()
    }

    @Test
    fun fourWrongGuessesLoseRevealGroupsAndShareGrid() {
        launch()
        open(groups[0].items[0])
        select(groups[0].items.take(3) + groups[1].items[0])
        // The selection stays after a wrong submit, so four presses make four wrong guesses and
        // lose.
        repeat(4) { submit() }
        waitForText("Қап!", substring = true)
        groups.forEach { compose.onNodeWithText(it.name).assertExists() }
        compose.onNodeWithText("Бөлісу").performScrollTo().performClick()
        waitForText("Нәтиже көшірілді!")
        val clip = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // One row per guess, in the grid's order of the chosen words.
        assertEquals("Қап!", clip.lines()[0])
        // Each tile is two UTF-16 chars, so `chunked(2)` splits a row into tiles. Sorting makes
        // the check independent of the order of the words, and three yellows with one green match
        // three from one group plus one from another.
        assertEquals(List(4) { "🟨🟨🟨🟩" }, clip.lines().takeLast(4).map { it.chunked(2).sorted().joinToString("") })
    }
}
