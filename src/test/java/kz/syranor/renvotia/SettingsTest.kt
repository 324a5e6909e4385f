/*
 * Tests the settings screen. A new daily time and the last-call switch are saved, reschedule the
 * alarms, and show again after a restart. Renaming and removing the username go through the
 * server, and name checks there confirm the result.
 */
package kz.syranor.renvotia

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class SettingsTest : AppTestBase() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun openSettings() = compose.onNodeWithText("Баптаулар").performClick()

    @Test fun newTimeAndSwitchesAreSavedAndRescheduled() {
        launch(); openSettings()
        compose.onNodeWithTag("daily_time").performClick()
        // The time dialog has two text fields, hour first and minute second.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("07")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("30")
        compose.onNodeWithText("OK").performClick()
        waitForText("07:30")
        compose.onNodeWithTag("lastcall_switch").performClick()
        // With the last call switched off, one alarm is left, and it must be at the new daily
        // time.
        compose.waitUntil(5_000) { alarms.size == 1 }
        val at = Calendar.getInstance().apply { timeInMillis = alarms.single().triggerAtMs }
        assertEquals(7 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        // After a restart, the screen reads the saved time and switch back.
        restart(); openSettings()
        waitForText("07:30")
        compose.onNodeWithTag("lastcall_switch").assertIsOff()
    }

    @Test fun renameAndRemoveReachTheStandIn() {
        runBlocking {
            initAndroidPersistence(app)
            // Starts the app with alice_1 as the saved identity, registered under `deviceId()`.
            saveIdentity((apiRegister(deviceId(), "alice_1") as ApiResult.Ok).value)
            // Another device holds carol_3, so renaming to it must be refused as taken.
            apiRegister("other-device-0001", "carol_3")
        }
        launch(); openSettings()
        waitForText("alice_1")
        compose.onNodeWithText("Атты өзгерту").performClick()
        compose.onNodeWithTag("username_field").performTextReplacement("carol_3")
        compose.onNodeWithTag("username_confirm").performClick()
        waitForText("${usernameProblemText(UsernameProblem.TAKEN)}")
        // "nu" has two letters and is refused as too short.
        compose.onNodeWithTag("username_field").performTextReplacement("nu")
        compose.onNodeWithTag("username_confirm").performClick()
        waitForText("${usernameProblemText(UsernameProblem.SHORT)}")
        compose.onNodeWithTag("username_field").performTextReplacement("bob_2")
        compose.onNodeWithTag("username_confirm").performClick()
        // The dialog closes only when the rename succeeds.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("username_field").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("bob_2").assertExists()
        assertEquals("bob_2", runBlocking { loadIdentity()?.username })
        // The server now holds bob_2, so the name is not free.
        assertFalse(runBlocking { (apiNameFree("bob_2") as ApiResult.Ok).value })
        compose.onNodeWithText("Атымды жою").performClick()
        waitForText("Атыңыз жойылды")
        compose.onNodeWithText("bob_2").assertDoesNotExist()
        // After removal, the server frees the name again.
        assertTrue(runBlocking { (apiNameFree("bob_2") as ApiResult.Ok).value })
    }
}
