/*
 * Robolectric tests for reminders, which call the receivers directly instead of waiting for
 * alarms. The daily reminder posts a notification and schedules alarms, but posts nothing once
 * today's Wordle is won. A boot event reschedules the daily alarm from saved settings.
 * `ReminderSettingsRuleTest` checks how the settings text falls back to defaults. The
 * `notifications` and `alarms` getters re-read the Robolectric shadows on every access, so they
 * always show current state.
 */
package kz.syranor.renvotia

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun fire(kind: Int) =
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java).putExtra("reminder_kind", kind))

    @Test fun dailyReminderPostsOnlyWhileNothingIsFinishedToday() {
        fire(1)
        assertEquals(REMINDER_DAILY_TITLE, notifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(2, alarms.size)
        // Clears the first notification, so the later empty check sees only what the second firing
        // posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A saved Wordle game whose only guess equals the target counts as finished today.
        val won = WordleSavedState(getAstanaDate(), "абзалы", listOf("абзалы"))
        runBlocking { persistSave("wordle.state", serializeWordleState(won)) }
        fire(1)
        assertTrue(notifications.isEmpty())
    }

    @Test fun bootReschedulesFromSavedSettings() {
        initAndroidPersistence(app)
        // With the last call off, the daily reminder is the only alarm, so `single()` finds it.
        val saved = ReminderSettings(dailyHour = 6, dailyMinute = 15, lastCallEnabled = false)
        runBlocking { persistSave(REMINDER_SETTINGS_KEY, serializeReminderSettings(saved)) }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Reads the trigger time in the default time zone to compare hour and minute.
        val at = Calendar.getInstance().apply { timeInMillis = alarms.single().triggerAtMs }
        assertEquals(6 to 15, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
    }
}

class ReminderSettingsRuleTest {
    @Test fun outOfRangeAndMissingFieldsFallBackToDefaults() {
        val text = "dailyEnabled\u00020\u0001dailyHour\u000224\u0001dailyMinute\u000260"
        assertEquals(ReminderSettings(dailyEnabled = false), deserializeReminderSettings(text))
        // A junk pair is skipped when another field parses; text with no usable field gives null.
        assertEquals(ReminderSettings(dailyHour = 7), deserializeReminderSettings("dailyHour\u00027\u0001junk"))
        assertNull(deserializeReminderSettings("junk"))
    }
}
