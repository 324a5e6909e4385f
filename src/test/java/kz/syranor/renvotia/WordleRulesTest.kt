package kz.syranor.renvotia

import kz.syranor.renvotia.LetterState.ABSENT
import kz.syranor.renvotia.LetterState.CORRECT
import kz.syranor.renvotia.LetterState.PRESENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WordleRulesTest {
    @Test
    fun evaluateCountsRepeatedLettersOnce() {
        // A right place takes its letter first; the other copies find none left.
        assertEquals(listOf(ABSENT, CORRECT, ABSENT, CORRECT, ABSENT, CORRECT), evaluate("ееееее", "кереге"))
        // One к in the target: only the first misplaced к is PRESENT.
        assertEquals(listOf(PRESENT, PRESENT, ABSENT, ABSENT, ABSENT, ABSENT), evaluate("еккккк", "кереге"))
    }

    @Test
    fun statsRoundTripAndBadRecords() {
        val stats = WordleStats(5, 4, 2, 3, listOf(0, 1, 2, 1, 0, 0))
        assertEquals(stats, deserializeWordleStats(serializeWordleStats(stats)))
        val good = serializeWordleStats(stats)
        assertNull(deserializeWordleStats(good.replaceFirst("5", "x")))
        assertNull(deserializeWordleStats(serializeWordleStats(stats.copy(guessDistribution = listOf(1, 2)))))
        assertNull(deserializeWordleStats(good.substringBeforeLast("\u0001")))
        assertNull(deserializeWordleStats(""))
    }

    @Test
    fun recordWinAndLoss() {
        val won = WordleStats(currentStreak = 2, maxStreak = 2).recordWin(3)
        assertEquals(WordleStats(1, 1, 3, 3, listOf(0, 0, 1, 0, 0, 0)), won)
        // Out-of-range tries still count the win but fill no bucket.
        assertEquals(listOf(0, 0, 1, 0, 0, 0), won.recordWin(7).guessDistribution)
        assertEquals(WordleStats(2, 1, 0, 3, listOf(0, 0, 1, 0, 0, 0)), won.recordLoss())
    }
}
