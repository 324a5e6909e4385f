package kz.syranor.renvotia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/**
 * Posts a reminder notification (kind 1 = daily, 2 = last call) when that reminder is
 * enabled and the player hasn't finished any of today's games (Crossclimb counts as
 * finished only when WON — see [hasFinishedGameToday]), then re-schedules the reminders.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = intent.getIntExtra("reminder_kind", 0)
        // A missing or unknown kind (default 0) is ignored and does not re-schedule.
        if (kind != 1 && kind != 2) return
        // Must run before persistLoad is used below.
        initAndroidPersistence(context)
        ensureReminderChannel(context)
        // onReceive is not suspending, so the loads block the calling thread here.
        val (settings, finished) = runBlocking {
            val settings = deserializeReminderSettings(persistLoad(REMINDER_SETTINGS_KEY))
                ?: ReminderSettings()
            settings to hasFinishedGameToday()
        }
        val enabled = if (kind == 1) settings.dailyEnabled else settings.lastCallEnabled
        if (enabled && !finished) postReminderNotification(context, kind)
        // Re-arm the reminders from the current settings.
        scheduleAndroidReminders(context, settings)
    }
}
