/*
 * Turns CSV text of daily word-group puzzles into TorteuPuzzleRow values, picks the day's puzzle
 * by the UTC+5 day of the year, and stores game progress as one delimited string. CSV text passes
 * through parseCsvLine, then parseCategoryColumn, then parseTorteuCsv. selectDailyTorteuPuzzle
 * then uses getAstanaDayOfYear, which is built from civilFromDays and dayOfYearOf, and tags the
 * chosen puzzle with an id from buildPuzzleId. serializeTorteuState and deserializeTorteuState
 * must agree on the seven-part layout and the three separators. The remaining helpers build share
 * text from a level history, shuffle words and split words for line breaking.
 */
package kz.syranor.renvotia

import java.util.Locale
import kotlin.random.Random
import kotlin.time.Clock

const val TORTEU_CSV_URL = "https://docs.google.com/spreadsheets/d/e/PUBLISHED_SHEET_ID/pub?gid=0&single=true&output=csv"

/**
 * These control characters split saved state into layers: SEP_TOP between the seven top-level
 * parts, SEP_REC between records, SEP_FLD between fields. A stored word, date or id that contains
 * one of them would throw off the split on reading.
 */
private const val SEP_FLD = "\u0003"
private const val SEP_REC = "\u0002"
private const val SEP_TOP = "\u0001"

const val TORTEU_MAX_MISTAKES = 4
const val TORTEU_STATE_KEY = "torteu.state"

/**
 * Collapses whitespace runs to one space, trims and upper-cases with Locale.ROOT, so the result
 * does not depend on the device locale; " apple  pie " becomes "APPLE PIE".
 */
private fun normalizeText(value: String): String =
    value
        .replace(Regex("\\s+"), " ")
        .trim()
        .uppercase(Locale.ROOT)

private fun parseCsvLine(line: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var inQuote = false
    var i = 0
    while (i < line.length) {
        val ch = line[i]
        when {
            ch == '"' -> {
                // A doubled quote inside a quoted field is a literal quote
                if (inQuote && i + 1 < line.length && line[i + 1] == '"') {
                    cur.append('"'); i++
                } else {
                    inQuote = !inQuote
                }
            }
            ch == ',' && !inQuote -> {
                out.add(cur.toString())
                cur.setLength(0)
            }
            else -> cur.append(ch)
        }
        i++
    }
    // The last field is added after the loop, so a trailing comma yields an empty final field and
    // an empty line yields [""].
    out.add(cur.toString())
    return out
}

// Parses a column of the form "NAME (item1, item2, item3, item4)"
private fun parseCategoryColumn(value: String?, level: Int): TorteuCategory? {
    if (value.isNullOrBlank()) return null
    val raw = value.trim()
    val open = raw.indexOf('(')
    // Using the first '(' and the last ')' keeps any inner parentheses inside the item text.
    val close = raw.lastIndexOf(')')
    if (open == -1 || close == -1 || close <= open) return null
    val name = raw.substring(0, open).trim()
    val listStr = raw.substring(open + 1, close).trim()
    if (name.isEmpty() || listStr.isEmpty()) return null
    val items = listStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    // Fewer than four items rejects the column, and extras are dropped; "Fruit (apple, pear,, kiwi
    // , fig, lime)" gives FRUIT with APPLE, PEAR, KIWI, FIG.
    if (items.size < 4) return null
    return TorteuCategory(
        name = normalizeText(name),
        items = items.take(4).map { normalizeText(it) },
        level = level
    )
}

fun parseTorteuCsv(csvText: String): List<TorteuPuzzleRow> {
    val lines = csvText.split('\n')
        .map { it.trim('\r') }
        .filter { it.isNotEmpty() }

    val rows = mutableListOf<TorteuPuzzleRow>()

    for (line in lines) {
        val cols = parseCsvLine(line)
        if (cols.isEmpty()) continue

        // A header line or any line without a numeric first column is skipped here.
        val day = cols.getOrNull(0)?.trim()?.toIntOrNull() ?: continue
        if (day !in 1..366) continue

        // One malformed category drops the whole row, so every kept row has exactly four
        // categories with levels 1 to 4.
        val c1 = parseCategoryColumn(cols.getOrNull(1), 1) ?: continue
        val c2 = parseCategoryColumn(cols.getOrNull(2), 2) ?: continue
        val c3 = parseCategoryColumn(cols.getOrNull(3), 3) ?: continue
        val c4 = parseCategoryColumn(cols.getOrNull(4), 4) ?: continue

        rows.add(TorteuPuzzleRow(day, listOf(c1, c2, c3, c4)))
    }

    return rows
}

/**
 * Gives ids such as "1:FRUIT:APPLE:PEAR:KIWI:FIG|2:...", so the id changes whenever any name, item
 * or level changes.
 */
private fun buildPuzzleId(categories: List<TorteuCategory>): String =
    categories.joinToString("|") { c ->
        listOf(c.level.toString(), c.name, *c.items.toTypedArray()).joinToString(":")
    }

// Current time shifted to UTC+5
private fun astanaMillis(): Long {
    return Clock.System.now().toEpochMilliseconds() + 5L*3_600_000L
}

/**
 * Converts days since 1970-01-01 to a Gregorian (year, month, day) using 400-year eras of 146097
 * days and years that start in March. For 0: z=719468, era=4, doe=135080, yoe=369, doy=306, mp=10,
 * which gives (1970, 1, 1).
 */
internal fun civilFromDays(days: Long): Triple<Int, Int, Int> {
    val z = days + 719468L
    val era = (if (z >= 0) z else z - 146096L) / 146097L
    val doe = (z - era * 146097L).toInt()
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y = (yoe + era * 400L).toInt()
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    val m = if (mp < 10) mp + 3 else mp - 9
    val y2 = if (m <= 2) y + 1 else y
    return Triple(y2, m, d)
}

/**
 * Inverse of civilFromDays; (1970, 1, 1) gives y2=1969, era=4, yoe=369, mp=10, doy=306,
 * doe=135080, and so returns 0.
 */
internal fun daysFromCivil(y: Int, m: Int, d: Int): Long {
    val y2 = if (m <= 2) y - 1 else y
    val era = (if (y2 >= 0) y2 else y2 - 399) / 400
    val yoe = (y2 - era * 400).toLong()
    val mp = if (m > 2) m - 3 else m + 9
    val doy = ((153 * mp + 2) / 5 + d - 1).toLong()
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    return era * 146097L + doe - 719468L
}

private fun isLeap(y: Int) = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0)

private fun dayOfYearOf(y: Int, m: Int, d: Int): Int {
    val days = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    if (isLeap(y)) days[1] = 29
    // Sums the lengths of the months before m; March 1 of a leap year is 31+29+1=61.
    return days.take(m - 1).sum() + d
}

/**
 * Integer division turns shifted milliseconds into whole UTC+5 days since the epoch.
 */
fun getAstanaEpochDay(): Long = astanaMillis() / 86_400_000L

fun getAstanaDate(): String {
    val (y, m, d) = civilFromDays(getAstanaEpochDay())
    val mm = if (m < 10) "0$m" else "$m"
    val dd = if (d < 10) "0$d" else "$d"
    return "$y-$mm-$dd"
}

fun getAstanaDayOfYear(): Int {
    val (y, m, d) = civilFromDays(getAstanaEpochDay())
    return dayOfYearOf(y, m, d)
}

fun selectDailyTorteuPuzzle(rows: List<TorteuPuzzleRow>): TorteuPuzzle? {
    if (rows.isEmpty()) return null
    val dayOfYear = getAstanaDayOfYear()
    // An exact day match wins, and the first one is used if days repeat; otherwise the day wraps
    // over the list. With 3 rows and day 100, index 100%3=1 is used, and the puzzle keeps that
    // row's own day.
    val row = rows.find { it.dayOfYear == dayOfYear }
        ?: rows[(dayOfYear % rows.size + rows.size) % rows.size]
    return TorteuPuzzle(row.categories, buildPuzzleId(row.categories), row.dayOfYear)
}

fun serializeTorteuState(state: TorteuSavedState): String {
    // Top-level order is date, id, status, mistakes, words, cleared levels, history; each word is
    // stored as word, level and 1 or 0 for selected.
    val words = state.words.joinToString(SEP_REC) {
        listOf(it.word, it.level.toString(), if (it.selected) "1" else "0").joinToString(SEP_FLD)
    }
    val cleared = state.clearedLevels.joinToString(SEP_FLD)
    val history = state.history.joinToString(SEP_REC) { it.joinToString(SEP_FLD) }
    return listOf(
        state.date, state.puzzleId, state.status.name,
        state.mistakesRemaining.toString(), words, cleared, history
    ).joinToString(SEP_TOP)
}

fun deserializeTorteuState(text: String?): TorteuSavedState? {
    if (text.isNullOrEmpty()) return null
    val parts = text.split(SEP_TOP)
    // Any other part count means a different layout or a separator inside a value, so nothing is
    // restored.
    if (parts.size != 7) return null
    val status = runCatching { TorteuStatus.valueOf(parts[2]) }.getOrNull() ?: return null
    val mistakes = parts[3].toIntOrNull() ?: return null
    // Word records without exactly three fields or with a non-numeric level are dropped, not
    // treated as failures.
    val words = parts[4].split(SEP_REC).filter { it.isNotEmpty() }.mapNotNull { raw ->
        val wf = raw.split(SEP_FLD)
        if (wf.size != 3) null
        else wf[1].toIntOrNull()?.let { lvl -> TorteuWord(wf[0], lvl, wf[2] == "1") }
    }
    val cleared = parts[5].split(SEP_FLD).filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
    // Empty history rows are removed, and non-numeric levels inside a row are skipped.
    val history = parts[6].split(SEP_REC).filter { it.isNotEmpty() }.map { row ->
        row.split(SEP_FLD).mapNotNull { it.toIntOrNull() }
    }
    return TorteuSavedState(parts[0], parts[1], status, mistakes, words, cleared, history)
}

/**
 * The top case matches TORTEU_MAX_MISTAKES; 1, 0 and any value outside 2 to 4 fall to the last
 * branch.
 */
fun perfectionMessage(mistakesRemaining: Int): String = when (mistakesRemaining) {
    4 -> "Мінсіз өттіңіз!"
    3 -> "Керемет!"
    2 -> ""
    else -> "Сәл-ақ қалды!"
}

fun levelEmoji(level: Int): String = when(level) {
    1 -> "🟨"
    2 -> "🟩"
    3 -> "🟦"
    4 -> "🟪"
    else -> "⬜"
}

/**
 * Each history row becomes one line of coloured squares via levelEmoji; only the heading text
 * depends on isWin.
 */
fun torteuShareBody(isWin: Boolean, mistakes: Int, history: List<List<Int>>): String {
    val emojiGrid = history.joinToString("\n") { row ->
        row.joinToString("") { level -> levelEmoji(level) }
    }
    return if (isWin) "${perfectionMessage(mistakes)}\nБүгінгі ойын жеңіспен аяқталды\n\n$emojiGrid"
    else "Қап!\nКелесі жолы бақ сынап көріңіз.\n\n$emojiGrid"
}

fun torteuCombinedBlock(history: List<List<Int>>): String =
    "Төртеу түгел:\n" + history.joinToString("\n") { row ->
        row.joinToString("") { level -> levelEmoji(level) }
    }

// Fisher-Yates shuffle
fun shuffleTorteuWords(words: List<TorteuWord>, rng: Random): List<TorteuWord> {
    // Works on a copy, so the input list is unchanged; the same seeded rng gives the same order.
    val arr = words.toMutableList()
    for (i in arr.size - 1 downTo 1) {
        val j = rng.nextInt(i + 1)
        val tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp
    }
    return arr
}

// Splits a word into line-break chunks at spaces and after dashes
fun torteuLineChunks(word: String): List<String> {
    val chunks = mutableListOf<String>()
    val current = StringBuilder()

    fun flush() {
        if (current.isNotEmpty()) {
            chunks.add(current.toString())
            current.setLength(0)
        }
    }

    // Spaces are dropped and dashes stay at the end of their chunk; "ALMA-ATA NAN" gives ["ALMA-",
    // "ATA", "NAN"].
    for (ch in word) when {
        ch == ' ' || ch == '\u00A0' -> flush()
        ch == '-' || ch == '\u2013' || ch == '\u2010' || ch == '\u2011' -> {
            current.append(ch)
            flush()
        }
        else -> current.append(ch)
    }
    flush()
    // A word made only of spaces gives no chunks, so the word itself is returned as the single
    // chunk.
    return chunks.ifEmpty { listOf(word) }
}

val TORTEU_FALLBACK_PUZZLE = TorteuPuzzle(
    listOf(
        TorteuCategory("", listOf("", "", "", ""), 1),
        TorteuCategory("", listOf("", "", "", ""), 2),
        TorteuCategory("", listOf("", "", "", ""), 3),
        TorteuCategory("", listOf("", "", "", ""), 4),
    ),
    "fallback", 0
)
