/*
 * Checks the pure Төртеу rules. A CSV is read into days of four categories, a saved game is
 * written to text and read back, and the daily puzzle is picked. The CSV cells have the form "NAME
 * (item, item, …)"; `b` holds the three shared columns B, C and D, so each test row only varies
 * its first cell.
 */
package kz.syranor.renvotia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: kotlin.time.Clock probes android.os.Build, which a plain JVM test can't load. */
@RunWith(RobolectricTestRunner::class)
class TorteuRulesTest {
    private val b = "\"B (b1, b2, b3, b4)\",\"C (c1, c2, c3, c4)\",\"D (d1, d2, d3, d4)\""

    @Test
    fun parseTorteuCsvReadsQuotedFieldsLinesAndSkipsBadRows() {
        // Row 5 is kept; row 6 has only three items; row 400 is dropped even though its cells are
        // well formed; row 7's "B b1, b2" has no parentheses; the blank line is skipped; row 8 is
        // kept. CRLF and LF line ends are mixed on purpose.
        val csv = "day,a,b,c,d\r\n" +
            "5,\"Түстер  мен \"\"бояу\"\" (ақ, қара,  көк , сары, жасыл)\",$b\r\n" +
            "6,\"A (a1, a2, a3)\",$b\n" +
            "400,\"A (a1, a2, a3, a4)\",$b\n" +
            "7,\"A (a1, a2, a3, a4)\",\"B b1, b2\",\"C (c1, c2, c3, c4)\",\"D (d1, d2, d3, d4)\"\n" +
            "\n8,\"A (a1, a2, a3, a4)\",$b"
        val rows = parseTorteuCsv(csv)
        assertEquals(listOf(5, 8), rows.map { it.dayOfYear })
        // Doubled quotes become one quote, the double space collapses, text is uppercased, " көк "
        // is trimmed, and the fifth item "жасыл" is dropped, leaving four.
        assertEquals(TorteuCategory("ТҮСТЕР МЕН \"БОЯУ\"", listOf("АҚ", "ҚАРА", "КӨК", "САРЫ"), 1), rows[0].categories[0])
        // The level follows column order, from 1 to 4.
        assertEquals(listOf(1, 2, 3, 4), rows[1].categories.map { it.level })
        assertEquals(TorteuCategory("D", listOf("D1", "D2", "D3", "D4"), 4), rows[1].categories[3])
    }

    @Test
    fun savedStateRoundTripsAndRejectsBadText() {
        val s = TorteuSavedState(
            "2026-12-17", "1:A:B", TorteuStatus.LOSS, 0,
            listOf(TorteuWord("АТ", 1, true), TorteuWord("АҚ", 2)), listOf(3, 4),
            listOf(listOf(1, 1, 2, 3), listOf(3, 3, 3, 3)),
        )
        val text = serializeTorteuState(s)
        assertEquals(s, deserializeTorteuState(text))
        // An unknown status name makes the whole state unreadable.
        assertNull(deserializeTorteuState(text.replace("LOSS", "LOST")))
        // A date alone lacks every other field.
        assertNull(deserializeTorteuState("2026-12-17"))
    }

    @Test
    fun selectDailyTorteuPuzzlePicksTodaysRowElseCyclesByDay() {
        val today = getAstanaDayOfYear()
        fun row(day: Int) = TorteuPuzzleRow(day, listOf(TorteuCategory("N$day", listOf("a", "b", "c", "d"), 1)))
        assertNull(selectDailyTorteuPuzzle(emptyList()))
        assertEquals(
            TorteuPuzzle(row(today).categories, "1:N$today:a:b:c:d", today),
            selectDailyTorteuPuzzle(listOf(row(400), row(today), row(401))),
        )
        val others = listOf(row(400), row(401), row(402))
        // With no row for today, the rows are cycled by day; for example, today = 100 gives 100 %
        // 3 = 1, so row 401.
        assertEquals(400 + today % 3, selectDailyTorteuPuzzle(others)!!.dayOfYear)
    }
}
