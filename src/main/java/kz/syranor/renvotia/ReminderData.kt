/*
 * Reminder helpers: time formatting, a flat key/value text encoding of ReminderSettings and its
 * parser, a check of today's saved game states, and reminder texts. The parser restores each field
 * from its own entry and falls back to ReminderSettings defaults per field. hasFinishedGameToday
 * checks the games in turn and returns at the first finished one.
 */
package kz.syranor.renvotia

/** Zero-padded "HH:MM". */
fun formatReminderTime(hour: Int, minute: Int): String =
    "${hour.pad2()}:${minute.pad2()}"

/**
 * Pads only single digits, so 7 gives "07" and 42 stays "42".
 */
private fun Int.pad2(): String = if (this < 10) "0$this" else "$this"

// Persisted as "key\u0002value" entries joined by \u0001.

const val REMINDER_SETTINGS_KEY = "reminders.settings"
const val REMINDER_PERMISSION_ASKED_KEY = "reminders.permissionAsked"
/**
 * Neither separator may appear in a key or value, or parsing would split entries wrongly; written
 * values are only digits.
 */
private const val REMINDER_SEP = "\u0001"
private const val REMINDER_KV = "\u0002"

fun serializeReminderSettings(s: ReminderSettings): String =
    listOf(
        "dailyEnabled$REMINDER_KV${if (s.dailyEnabled) "1" else "0"}",
        "dailyHour$REMINDER_KV${s.dailyHour}",
        "dailyMinute$REMINDER_KV${s.dailyMinute}",
        "lastCallEnabled$REMINDER_KV${if (s.lastCallEnabled) "1" else "0"}",
    ).joinToString(REMINDER_SEP)

/**
 * Returns null for null or empty text, or when no part splits into exactly one key and one value.
 */
fun deserializeReminderSettings(text: String?): ReminderSettings? {
    if (text.isNullOrEmpty()) return null
    val entries = mutableMapOf<String, String>()
    for (part in text.split(REMINDER_SEP)) {
        val bits = part.split(REMINDER_KV)
        // Parts with zero or several separators are dropped; a repeated key keeps its last value.
        if (bits.size == 2) entries[bits[0]] = bits[1]
    }
    if (entries.isEmpty()) return null
    val defaults = ReminderSettings()
    // Bad values fall back per field: a dailyHour of "25" fails 0..23 and becomes 11; a flag is
    // true only for "1".
    return ReminderSettings(
        dailyEnabled = entries["dailyEnabled"]?.let { it == "1" } ?: defaults.dailyEnabled,
        dailyHour = (entries["dailyHour"]?.toIntOrNull() ?: defaults.dailyHour)
            .takeIf { it in 0..23 } ?: defaults.dailyHour,
        dailyMinute = (entries["dailyMinute"]?.toIntOrNull() ?: defaults.dailyMinute)
            .takeIf { it in 0..59 } ?: defaults.dailyMinute,
        lastCallEnabled = entries["lastCallEnabled"]?.let { it == "1" } ?: defaults.lastCallEnabled,
    )
}

/**
 * True when any of today's games is over: Wordle won or lost, Torteu no longer
 * in progress, or Crossclimb won.
 */
suspend fun hasFinishedGameToday(): Boolean {
    // A state saved on an earlier day counts as unfinished.
    val today = getAstanaDate()
    val wordle = deserializeWordleState(persistLoad(WORDLE_STATE_KEY))
    if (wordle != null && wordle.date == today && (isWordleWin(wordle) || isWordleLoss(wordle))) {
        return true
    }
    val torteu = deserializeTorteuState(persistLoad(TORTEU_STATE_KEY))
    if (torteu != null && torteu.date == today && torteu.status != TorteuStatus.IN_PROGRESS) {
        return true
    }
    val crossclimb = deserializeCrossclimbState(persistLoad(CROSSCLIMB_STATE_KEY))
    if (crossclimb != null && crossclimb.date == today && crossclimb.phase == CcPhase.WON) {
        return true
    }
    return false
}

/** Daily reminder text; the daily reminder defaults to 11:00. */
const val REMINDER_DAILY_TITLE = "Бүгінгі жұмбақтар дайын! \uD83E\uDDE9"
const val REMINDER_DAILY_BODY = "Сөзділ, ТөртеуТүгел және басқалары сізді күтіп тұр"

/** Last-call reminder text. */
const val REMINDER_LAST_CALL_TITLE = "Бүгінгі сұрақтар 1 сағаттан кейін жабылады ⏳"
const val REMINDER_LAST_CALL_BODY = "Үлгеріп қалыңыз! Ертең жаңа сұрақтар келеді \uD83C\uDFC3\uD83C\uDFFB"

/** Last-call fires at 23:00 Astana time. */
const val LAST_CALL_HOUR_ASTANA = 23
const val LAST_CALL_MINUTE_ASTANA = 0
