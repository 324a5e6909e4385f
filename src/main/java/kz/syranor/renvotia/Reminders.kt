package kz.syranor.renvotia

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
