/*
 * Runs the leaderboard against StubServer: the username dialog rejects bad names, the board marks
 * the player's own row, a failed load can be retried, and a pending score survives only a network
 * failure. `register` casts the API result to Ok, so an unexpected Fail stops the test with a cast
 * error.
 */
package kz.syranor.renvotia

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kz.syranor.renvotia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LeaderboardTest : AppTestBase() {
    private suspend fun register(name: String) = (apiRegister(newDeviceId(), name) as ApiResult.Ok).value

    /**
     * Enters a name, confirms it, and waits until the given error text is shown.
     */
    private fun confirm(name: String, error: String) {
        compose.onNodeWithTag("username_field").performTextReplacement(name)
        compose.onNodeWithTag("username_confirm").performClick()
        waitForText(error)
    }

    @Test fun usernameDialogRefusesBadNamesThenRegisters() {
        // Takes this name first so that the mixed-case "Taken_1" below collides with it.
        runBlocking { register("taken_1") }
        launch()
        compose.onNodeWithText("Сөзкөпір").performClick()
        waitForText("Атыңызды жазыңыз")
        confirm("", "Ат тым қысқа (кемінде 3 таңба)")
        // "Taken_1" is refused as taken, so names are compared after normalising.
        confirm("Taken_1", "Бұл ат бос емес")
        compose.onNodeWithTag("username_field").performTextReplacement("good_1")
        compose.onNodeWithTag("username_confirm").performClick()
        // The back button appearing means the game opened once the name was accepted.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Артқа").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("username_field").assertDoesNotExist()
        assertEquals("good_1", runBlocking { loadIdentity() }?.username)
    }

    @Test fun boardShowsRowsWithMineMarked() {
        initAndroidPersistence(ApplicationProvider.getApplicationContext())
        runBlocking {
            // Lower seconds rank higher, so ann_1 at 50 is first and me_1 at 80 is fourth of four.
            for ((name, sec) in listOf("ann_1" to 50, "bob_1" to 60, "cid_1" to 70, "me_1" to 80)) {
                val id = register(name)
                apiSubmitScore(id, PendingScore("sozkopir", astanaEpochDay, sec, 0))
                // Only me_1 is saved as this device's identity, which is why only its row is
                // marked.
                if (name == "me_1") saveIdentity(id)
            }
        }
        launch()
        compose.onNodeWithText("Рейтинг").performClick()
        waitForText("4. me_1 (сіз)", substring = true)
        waitForText("1. ann_1", substring = true)
        waitForText("Сіздің орныңыз: 4 / 4")
    }

    @Test fun boardOfflineFailsThenRetries() {
        launch()
        // The server stops after launch, so the home screen is up and only the board request
        // fails.
        StubServer.stop()
        compose.onNodeWithText("Рейтинг").performClick()
        waitForText("Рейтинг жүктелмеді")
        StubServer.start()
        compose.onNodeWithText("Қайталау").performClick()
        waitForText("Жаңарту")
    }

    @Test fun pendingScoreKeptOnlyWhileOffline() = runBlocking<Unit> {
        initAndroidPersistence(ApplicationProvider.getApplicationContext())
        persistSave("lb.offset", "600") // saved while the clock was off, which is now set right
        // With the stale offset the first call fails with bad_ts, and the next call succeeds, so
        // that failure corrects the saved offset.
        assertEquals(ApiResult.Fail("bad_ts"), apiRegister(newDeviceId(), "flush_1"))
        val id = register("flush_1")
        saveIdentity(id)
        val pending = serializePending(PendingScore("sozkopir", astanaEpochDay, 80, 1))
        persistSave("lb.pending", pending)
        StubServer.stop()
        // While the server is down, flushing gives null and the pending text stays as it was.
        assertNull(flushPendingScore())
        assertEquals(pending, persistLoad("lb.pending"))
        StubServer.start()
        // Once the server is back, the flush places the score 1 of 1 and clears the key to "".
        assertEquals(ScorePlace(1, 1), flushPendingScore())
        assertEquals("", persistLoad("lb.pending"))
        // With a wrong token the server refuses the score; the pending entry is dropped anyway, so
        // only a network failure keeps it.
        saveIdentity(id.copy(token = "wrong"))
        persistSave("lb.pending", pending)
        assertNull(flushPendingScore())
        assertEquals("", persistLoad("lb.pending"))
    }
}
