/*
 * After the device finishes booting, reloads saved reminder settings, defaulting when none decode,
 * and reschedules the reminders.
 */
package kz.syranor.renvotia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/** Reschedules the reminders after the device boots. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        initAndroidPersistence(context)
        // Blocks until the suspend load and decode finish, so scheduling sees the settings.
        val settings = runBlocking { deserializeReminderSettings(persistLoad(REMINDER_SETTINGS_KEY)) }
            ?: ReminderSettings()
        scheduleAndroidReminders(context, settings)
    }
}
