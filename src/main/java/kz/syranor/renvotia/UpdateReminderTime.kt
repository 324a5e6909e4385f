package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/** Таңдалған уақытты сақтайды. */
private suspend fun updateReminderTime(
    reminders: MutableState<ReminderSettings>,
    pickedHour: Int,
    pickedMinute: Int
) {
    val current = reminders.value
    // copy keeps every other reminder field as it currently is.
    val updated = current.copy(hour = pickedHour, minute = pickedMinute)
    persistAndSync(reminders, updated)
}
