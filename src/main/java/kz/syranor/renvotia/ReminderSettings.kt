/*
 * Reminder preferences; defaults enable both reminders, daily at 11:00.
 */
package kz.syranor.renvotia

data class ReminderSettings(
    val dailyEnabled: Boolean = true,
    val dailyHour: Int = 11,
    val dailyMinute: Int = 0,
    val lastCallEnabled: Boolean = true,
)
