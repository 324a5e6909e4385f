package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/**
 * Re-derive reminder state from the persisted settings + today's saved play
 * state.
 */
suspend fun syncReminders() {
    // The notification permission is requested only once; the flag records that it was asked.
    if (persistLoad(REMINDER_PERMISSION_ASKED_KEY) == null) {
        requestNotificationPermission()
        // Saved whatever the outcome, so a denied prompt is not shown again.
        persistSave(REMINDER_PERMISSION_ASKED_KEY, "1")
    }
    val settings = deserializeReminderSettings(persistLoad(REMINDER_SETTINGS_KEY))
        ?: ReminderSettings()
    val finished = hasFinishedGameToday()
    platformSyncReminders(settings, finished)
}

/** Saves [updated], publishes it to the screen and re-syncs the reminders. */
suspend fun persistAndSync(reminders: MutableState<ReminderSettings>, updated: ReminderSettings) {
    persistSave(REMINDER_SETTINGS_KEY, serializeReminderSettings(updated))
    reminders.value = updated
    syncReminders()
}
