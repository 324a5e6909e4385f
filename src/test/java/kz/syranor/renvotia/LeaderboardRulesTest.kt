/*
 * Checks pure leaderboard text handling: server replies made of key=value lines, boards with gaps,
 * username normalising, error codes, and the text forms of the saved identity and pending score.
 */
package kz.syranor.renvotia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LeaderboardRulesTest {
    @Test fun readsRepliesAndNames() {
        // Both CRLF and LF end a line, only the first '=' splits a line, the first "a" wins over
        // the later one, and a line without '=' is dropped.
        assertEquals(mapOf("a" to "1", "b" to "x=y"), parseFields("a=1\r\nb=x=y\na=2\nnoise"))
        val rows = listOf(BoardRow(1, "ann", 50, 0, false), BoardRow(13, "me_1", 90, 2, true))
        // Each `row=` line becomes a `BoardRow`, with its last field 1 read as true. A `gap=` line
        // puts a `Gap` between rows, and `now=` is ignored.
        assertEquals(
            Board(7, 14, 13, listOf(BoardItem.Row(rows[0]), BoardItem.Gap, BoardItem.Row(rows[1]))),
            parseBoard("now=1\nday=7\ntotal=14\nme=13\nrow=1,ann,50,0,0\ngap=1\nrow=13,me_1,90,2,1\n"),
        )
        // An empty `me=` gives a null place; a reply with no `now=` line still parses.
        assertNull(parseBoard("day=7\ntotal=0\nme=\n")!!.myPlace)
        assertNull(parseBoard("now=1\nerr=bad_request"))
        // Spaces are removed everywhere, including inside the name.
        assertEquals("ann_1", normalizeUsername(" an n_1 "))
        assertEquals(UsernameProblem.TAKEN, problemForErrorCode("name_taken"))
        assertNull(problemForErrorCode("bad_sig"))
    }

    @Test fun identityAndPendingRoundTrip() {
        val id = LeaderboardIdentity("u1", "t1", "ann")
        assertEquals(id, deserializeIdentity(serializeIdentity(id)))
        val p = PendingScore("sozkopir", 20_000, 95, 1)
        assertEquals(p, deserializePending(serializePending(p)))
        for (bad in listOf(null, "", "garbled", "u1\u0001\u0001ann")) assertNull(deserializeIdentity(bad))
        // A non-numeric field or too few fields gives null.
        for (bad in listOf(null, "", "sozkopir\u0001x\u00011\u00010", "a\u00011")) assertNull(deserializePending(bad))
    }
}
