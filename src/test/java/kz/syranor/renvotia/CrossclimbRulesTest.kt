/*
 * Checks the pure Crossclimb rules: reading HTML table rows into dated puzzles, writing saved
 * state to text and reading it back, and picking the puzzle to show for a day. Each test builds
 * its input inline, and `fallbackPuzzle()` serves only as filler where the puzzle content does not
 * matter. No UI or persistence is involved.
 */
package kz.syranor.renvotia

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric only because kotlin.random.Random reads android.os.Build, which a plain JVM test can't load. */
@RunWith(RobolectricTestRunner::class)
class CrossclimbRulesTest {
    /**
     * Builds one table row with an extra leading `<td>1</td>` cell, so `row("a", "b")` gives
     * `<tr><td>1</td><td>a</td><td>b</td></tr>`. The expected puzzles never contain that leading
     * value.
     */
    private fun row(vararg cells: String) = cells.joinToString("", "<tr><td>1</td>", "</tr>") { "<td>$it</td>" }

    @Test fun parseSkipsBadLaddersAndGivesBareLastCellTheFirstClue() {
        // Four rows go in: a header, a full ladder for 02.01.2026, a three-cell row for
        // 03.01.2026, and a row for 04.01.2026 whose middle cell "бас b" lacks the parenthesised
        // clue the other cells have. Only the second row survives.
        val rows = parseCrossclimbRows(
            "<table>" + row("Күні", "Сөздер") + row("02.01.2026", "тас (a)", "бас (b)", "бал (c)", "бел") +
                row("03.01.2026", "тас (a)", "бал (c)", "бел (d)") + row("04.01.2026", "тас (a)", "бас b", "бал (c)") + "</table>",
        )
        assertEquals(listOf(parseDottedDate("02.01.2026")), rows.map { it.epochDay })
        val ladder = listOf(WordEntry("бас", "b"), WordEntry("бал", "c"))
        // The middle cells become the ladder in order. The bare last cell "бел" takes clue "a"
        // from the first cell "тас (a)".
        assertEquals(CrossclimbPuzzle(WordEntry("тас", "a"), ladder, WordEntry("бел", "a")), rows[0].puzzle)
    }

    /**
     * The slot map `[2, 0, 3, 1]` is a permutation of 0..3, which a state must have to be read
     * back.
     */
    @Test fun savedStateRoundTripsAndRejectsLoadingAndBadSlotMap() {
        val s = CrossclimbSavedState(
            "2026-01-02", 20455, fallbackPuzzle(), CcPhase.REORDER, listOf("бөрт", "", "бе", "жері"),
            listOf(true, false, false, true), listOf(2, 0, 3, 1), "тө", "", false, true, 2, 95,
        )
        assertEquals(s, deserializeCrossclimbState(serializeCrossclimbState(s)))
        // A state in the LOADING phase is refused on read, so a game saved before its puzzle
        // arrived is never restored.
        assertNull(deserializeCrossclimbState(serializeCrossclimbState(s.copy(phase = CcPhase.LOADING))))
        // `[0, 0, 1, 2]` repeats 0 and lacks 3, so it is not a permutation and the read returns
        // null.
        assertNull(deserializeCrossclimbState(serializeCrossclimbState(s.copy(ladderSlotMap = listOf(0, 0, 1, 2)))))
    }

    @Test fun releasedPuzzleNeverFromFutureAndTesterSkipsPlayedUntilAllPlayed() {
        // All three rows share one puzzle, so only `epochDay` tells the results apart.
        val rows = listOf(10L, 12L, 15L).map { CrossclimbPuzzleRow(it, fallbackPuzzle()) }
        // For today = 13, the newest day not after today is 12. Day 15 is still in the future.
        assertEquals(12L, selectReleasedPuzzle(rows, 13)?.epochDay)
        // Day 9 comes before every row, so nothing is released yet.
        assertNull(selectReleasedPuzzle(rows, 9))
        // With 10 and 12 played, 15 is the only choice whatever the seed.
        assertEquals(15L, selectTesterPuzzle(rows, setOf(10, 12), Random(1))?.epochDay)
        // Once every row is played, the choice falls back to all rows again, and thirty seeds
        // reach each of the three days.
        assertEquals(setOf(10L, 12L, 15L), List(30) { selectTesterPuzzle(rows, setOf(10, 12, 15), Random(it))!!.epochDay }.toSet())
    }
}
