/*
 * Saves a picked daily reminder time by passing updated settings, along with the state holder, to
 * persistAndSync.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/** Таңдалған уақытты сақтайды. */
suspend fun updateReminderTime(
    reminders: MutableState<ReminderSettings>,
    pickedHour: Int,
    pickedMinute: Int
) {
    val current = reminders.value
    // copy leaves every other field of the current settings unchanged.
    val updated = current.copy(dailyHour = pickedHour, dailyMinute = pickedMinute)
    persistAndSync(reminders, updated)
}
