/*
 * Supplies the data side of a daily word-ladder puzzle. It scrapes puzzle rows from a published
 * HTML table, checks them, picks the row for a given day, builds share text, and stores game
 * progress as delimited text. Rows flow from parseHtml into parseCrossclimbRows. That function
 * reads the date with parseDottedDate, the cells with parseRowEntries and parseCell, the shape
 * with entriesToPuzzle and the rules with validate. The result then goes to selectReleasedPuzzle
 * or selectTesterPuzzle. Saved state round-trips through serializeCrossclimbState and
 * deserializeCrossclimbState, which nest the three control-character separators below.
 */
package kz.syranor.renvotia

import kotlin.random.Random

/**
 * Three nesting levels for stored text: TOP splits the 13 state fields and the played-set items,
 * REC splits records inside one field, and FLD splits word from clue inside one entry. Text is
 * read back correctly only while no stored word, clue or input contains these characters.
 */
private const val CC_SEP_TOP = "\u0001"
private const val CC_SEP_REC = "\u0002"
private const val CC_SEP_FLD = "\u0003"

const val CROSSCLIMB_SECRET_WORD: String = "бетмен"

const val CROSSCLIMB_PLAYED_KEY: String = "crossclimb.played"

const val CROSSCLIMB_STATE_KEY: String = "crossclimb.state"

const val CROSSCLIMB_UNLOCK_KEY: String = "crossclimb.unlock"

/** Published spreadsheet sheet holding the puzzle rows as an HTML table. */
const val CROSSCLIMB_DATA_URL: String =
    "https://docs.google.com/spreadsheets/d/e/PUBLISHED_SHEET_ID/pubhtml/sheet?headers=false&gid=170302139"

/** Built-in puzzle returned by [fallbackPuzzle]. */
private val FALLBACK_PUZZLE: CrossclimbPuzzle = CrossclimbPuzzle(
    topEnd =
        WordEntry(
            word = "төрт",
            clue =
                "үстіңгі-астыңғы «сөздер» біріккенде, әйгілі кейіпкерді лақап аты шығады. " +
                    "ескеріңіз: үстіңгі сөз астында тұруы мүмкін",
        ),
    ladder =
        listOf(
            WordEntry("бөрт", "дәнді дақылдың ісінуі (бұйрық рай)"),
            WordEntry("бөрі", "ит тұқымдас жыртқыш"),
            WordEntry("бері", "«қарай» мәнді шылау"),
            WordEntry("жері", "жирену, безу, қашақтау (бұйрық рай)"),
        ),
    bottomEnd =
        WordEntry(
            word = "жеті",
            clue =
                "үстіңгі-астыңғы «сөздер» біріккенде, әйгілі кейіпкерді лақап аты шығады. " +
                    "ескеріңіз: үстіңгі сөз астында тұруы мүмкін",
        ),
)

/**
 * Returns the same shared instance on every call.
 */
fun fallbackPuzzle(): CrossclimbPuzzle = FALLBACK_PUZZLE

/** Parses DD.MM.YYYY into an epoch day. */
fun parseDottedDate(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    val parts = raw.trim().split(".")
    if (parts.size != 3) return null
    val day = parts[0].trim().toIntOrNull() ?: return null
    val month = parts[1].trim().toIntOrNull() ?: return null
    val year = parts[2].trim().toIntOrNull() ?: return null
    // Only each field's range is checked, so an input like " 7.3.2024 " passes without zero
    // padding.
    if (day !in 1..31 || month !in 1..12 || year !in 1000..9999) return null
    return daysFromCivil(year, month, day)
}

fun crossclimbReleased(releaseDate: String?): Boolean {
    val release = parseDottedDate(releaseDate) ?: return false
    // The comparison is inclusive, so a puzzle counts as released on its own release day.
    return astanaEpochDay >= release
}

fun crossclimbDayNumber(releaseDate: String?): Int? {
    val release = parseDottedDate(releaseDate) ?: return null
    val today = astanaEpochDay
    if (today < release) return null
    // The count is 1-based. For a release on epoch day 100, today 100 gives #1 and today 109 gives
    // #10.
    return (today - release + 1).toInt()
}

/**
 * Pads only single digits, so minutes of 100 or more keep all their digits.
 */
private fun padTime(value: Int): String = if (value < 10) "0$value" else "$value"

fun formatGameTime(totalSeconds: Int): String {
    // Minutes are never rolled into hours. For example, 125 gives "02:05" and 3600 gives "60:00".
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "${padTime(m)}:${padTime(s)}"
}

fun crossclimbShareBody(elapsedSeconds: Int, hintCount: Int, dayNumber: Int?): String {
    val hintLine =
        if (hintCount == 0) "Дым көмек сұрамадым 🤓"
        else "$hintCount рет көмек сұрадым 🤭\uFE0F"
    // With no day number, the header drops the "#n" form.
    val header =
        if (dayNumber != null) "Сөзкөпір #$dayNumber" else "Сүйінші, бүгінгі"
    return "$header\nСөзкөпірден аман өттім! 🎉\n" +
        "Кеткен уақыт: ${formatGameTime(elapsedSeconds)} ⏰\n" +
        hintLine
}

/**
 * Plain-text variant of crossclimbShareBody without emoji or day header.
 */
fun crossclimbCombinedBlock(elapsedSeconds: Int, hintCount: Int): String {
    val hintLine =
        if (hintCount == 0) "Дым көмек сұрамадым" else "$hintCount рет көмек сұрадым"
    return "Сөзкөпір:\nУақыты ${formatGameTime(elapsedSeconds)}\n$hintLine"
}

fun parseHtml(html: String): List<List<String>> {
    // Non-greedy groups make each row or cell end at its first closing tag, and [\s\S] lets cells
    // span newlines.
    val rowRe = Regex("<tr[^>]*>([\\s\\S]*?)</tr>")
    val cellRe = Regex("<t[dh][^>]*>([\\s\\S]*?)</t[dh]>")
    val tagRe = Regex("<[^>]+>")
    return rowRe
        .findAll(html)
        .map { rowMatch ->
            val row = rowMatch.groupValues[1]
            // Inner markup is stripped, and only the listed entities are decoded.
            val cells =
                cellRe
                    .findAll(row)
                    .map { cellMatch ->
                        tagRe
                            .replace(cellMatch.groupValues[1], "")
                            .replace("&nbsp;", " ")
                            .replace("&amp;", "&")
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&quot;", "\"")
                            .replace("&#39;", "'")
                            .trim()
                    }
                    .toList()
            // The first cell of every row is discarded. A row without cells still yields an empty
            // list, so callers get one list per <tr>.
            if (cells.isNotEmpty()) cells.drop(1) else emptyList()
        }.toList()
}

/** Lowercased bare word — or null if it is empty or contains parentheses or whitespace. */
private fun bareWord(raw: String): String? {
    val word = raw.trim().lowercase()
    if (word.isEmpty()) return null
    if (word.any { it == '(' || it == ')' || it.isWhitespace() }) return null
    return word
}

/**
 * Parses one pubhtml row (already minus the date column) into the full entry chain.
 * Normally every cell is «word (clue)»; a bare-word last cell takes over the first entry's clue.
 */
private fun parseRowEntries(cellsAfterDate: List<String>): List<WordEntry>? {
    // Reading stops at the first blank cell, so trailing empty sheet columns are ignored, along
    // with anything after a gap.
    val cells = cellsAfterDate.takeWhile { it.isNotBlank() }
    // Three cells are the minimum that gives a top end, at least one ladder entry and a bottom
    // end.
    if (cells.size < 3) return null
    // The first cell must carry an explicit clue, because a bare last cell borrows that clue.
    val explicit0 = parseCell(cells.first()) ?: return null
    val entries = ArrayList<WordEntry>(cells.size)
    entries.add(explicit0)
    for (i in 1 until cells.size) {
        val explicit = parseCell(cells[i])
        if (explicit != null) {
            entries.add(explicit)
        } else if (i == cells.lastIndex) {
            val word = bareWord(cells[i]) ?: return null
            entries.add(WordEntry(word = word, clue = explicit0.clue))
        } else {
            // A bare word anywhere except the last cell rejects the whole row.
            return null
        }
    }
    return entries
}

/** Parses "word (clue)" → WordEntry; whitespace inside clue collapsed. */
fun parseCell(raw: String): WordEntry? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    val paren = trimmed.indexOf('(')
    // Rejects cells with no "(" as well as cells that start with "(" and so have no word.
    if (paren <= 0) return null
    // Using the last ")" lets clues hold parentheses: "a (b (c))" gives word "a" and clue "b (c)".
    // Text after that ")" is dropped.
    val end = trimmed.lastIndexOf(')')
    if (end <= paren) return null
    val word = trimmed.substring(0, paren).trim().lowercase()
    if (word.isEmpty()) return null
    var clue = trimmed.substring(paren + 1, end).trim()
    clue = clue.replace('\n', ' ')
    // Collapses runs of whitespace, so "x \n  y" becomes "x y".
    clue = clue.replace("\\s+".toRegex(), " ")
    return WordEntry(word, clue)
}

/** True = words differ in exactly one letter (same length). */
fun differsByOne(a: String, b: String): Boolean {
    if (a.length != b.length) return false
    var diff = 0
    for (i in a.indices) {
        // The counter rises only on a mismatch, and the check stops at the second one. "cold" and
        // "cord" give 1, which is true. Identical words give 0, which is false.
        if (a[i] != b[i] && ++diff > 1) return false
    }
    return diff == 1
}

/** Structural validation: at least 3 words of equal length (≥ 2), neighbours differing by one letter. */
fun validate(puzzle: CrossclimbPuzzle): Boolean {
    val words = puzzle.fullChain.map { it.word }
    if (words.size < 3) return false
    val len = words.first().length
    // Single-letter words are rejected, and the first word's length sets the length every other
    // word must match.
    if (len < 2) return false
    for (w in words) if (w.length != len) return false
    for (i in 0 until words.size - 1) {
        if (!differsByOne(words[i], words[i + 1])) return false
    }
    return true
}

/** First entry is the top end, last the bottom end, the rest is the ladder. */
private fun entriesToPuzzle(entries: List<WordEntry>): CrossclimbPuzzle? {
    if (entries.size < 3) return null
    return CrossclimbPuzzle(
        topEnd = entries.first(),
        ladder = entries.subList(1, entries.size - 1),
        bottomEnd = entries.last(),
    )
}

/** Rows shaped [date, cells…] drop the date column and parse like [parseHtml]. */
fun parseCrossclimbRows(html: String?): List<CrossclimbPuzzleRow> {
    // A null or blank page yields no rows rather than an error.
    if (html.isNullOrBlank()) return emptyList()
    val out = ArrayList<CrossclimbPuzzleRow>()
    for (cells in parseHtml(html)) {
        if (cells.isEmpty()) continue
        // Any row that fails a step is skipped without notice. Rows sharing a date are all kept.
        val epochDay = parseDottedDate(cells[0]) ?: continue
        val entries = parseRowEntries(cells.drop(1)) ?: continue
        val puzzle = entriesToPuzzle(entries) ?: continue
        if (!validate(puzzle)) continue
        out.add(CrossclimbPuzzleRow(epochDay = epochDay, puzzle = puzzle))
    }
    return out
}

/** Row for today if present, else the latest row released on or before today. */
fun selectReleasedPuzzle(rows: List<CrossclimbPuzzleRow>, todayEpochDay: Long): CrossclimbPuzzleRow? {
    if (rows.isEmpty()) return null
    // An exact date match wins, and with duplicate dates the earliest in list order is taken.
    rows.firstOrNull { it.epochDay == todayEpochDay }?.let { return it }
    // Future rows are excluded. For rows dated 10, 12 and 15 with today 13, the result is 12. If
    // every row is in the future, the result is null.
    return rows
        .filter { it.epochDay <= todayEpochDay }
        .maxByOrNull { it.epochDay }
}

/** Random unplayed row by date key; fall back to the whole list when exhausted. */
fun selectTesterPuzzle(
    rows: List<CrossclimbPuzzleRow>,
    played: Set<Long>,
    rnd: Random,
): CrossclimbPuzzleRow? {
    if (rows.isEmpty()) return null
    val fresh = rows.filter { it.epochDay !in played }
    // Once every row has been played, the draw falls back to the whole list, so a non-empty list
    // always yields a row.
    val pool = fresh.ifEmpty { rows }
    return pool[rnd.nextInt(pool.size)]
}

/**
 * Seeded shuffle of the ladder slots, reshuffled up to 20 times until the order differs from
 * the identity; otherwise the first two slots are swapped.
 */
fun shuffledLadderOrder(seed: Int, size: Int): List<Int> {
    val order = (0 until size).toMutableList()
    // The seed is mixed with Int arithmetic that wraps on overflow. The same seed and size always
    // give the same order.
    val rnd = Random(seed * 31 + 7)
    repeat(20) {
        order.shuffle(rnd)
        // This return exits the function, since repeat is inline. Sizes 0 and 1 can never differ
        // from the identity, so they use up all 20 tries.
        if (order.withIndex().any { (i, v) -> i != v }) return order
    }
    // After 20 identity results, swapping the first two slots guarantees a non-identity order
    // whenever size ≥ 2.
    if (size >= 2) {
        val tmp = order[0]
        order[0] = order[1]
        order[1] = tmp
    }
    return order
}

// ---- Saved state --------------------------------------------------------

private fun encodeEntry(e: WordEntry): String = listOf(e.word, e.clue).joinToString(CC_SEP_FLD)

private fun decodeEntry(s: String): WordEntry? {
    val parts = s.split(CC_SEP_FLD)
    if (parts.size != 2) return null
    return WordEntry(parts[0], parts[1])
}

private fun encodePuzzle(p: CrossclimbPuzzle): String {
    val parts = ArrayList<String>()
    parts.add(encodeEntry(p.topEnd))
    // The ladder length is stored so decoding can check the record count. A 4-word ladder makes 1
    // + 1 + 4 + 1 = 7 records.
    parts.add(p.ladder.size.toString())
    for (r in p.ladder) parts.add(encodeEntry(r))
    parts.add(encodeEntry(p.bottomEnd))
    return parts.joinToString(CC_SEP_REC)
}

private fun decodePuzzle(s: String): CrossclimbPuzzle? {
    val parts = s.split(CC_SEP_REC)
    // Four records is the minimum: top, count, one ladder entry and bottom.
    if (parts.size < 4) return null
    val topEnd = decodeEntry(parts[0]) ?: return null
    val ladderSize = parts[1].toIntOrNull() ?: return null
    if (ladderSize < 1) return null
    val expected = 2 + ladderSize + 1
    if (parts.size != expected) return null
    val ladder = ArrayList<WordEntry>(ladderSize)
    for (i in 0 until ladderSize) {
        // A bad ladder entry makes the whole puzzle decode fail.
        ladder.add(decodeEntry(parts[2 + i]) ?: return null)
    }
    val bottomEnd = decodeEntry(parts[2 + ladderSize]) ?: return null
    return CrossclimbPuzzle(topEnd, ladder, bottomEnd)
}

fun serializeCrossclimbState(s: CrossclimbSavedState): String {
    // The field order here fixes the indexes f[0]..f[12] read by deserializeCrossclimbState.
    // Adding a field means changing both functions and the count of 13.
    val fields = listOf(
        s.date,
        s.puzzleEpochDay.toString(),
        encodePuzzle(s.puzzle),
        s.phase.name,
        s.ladderInputs.joinToString(CC_SEP_REC),
        s.ladderFound.joinToString(CC_SEP_REC) { if (it) "1" else "0" },
        s.ladderSlotMap.joinToString(CC_SEP_REC) { it.toString() },
        s.topInput,
        s.bottomInput,
        if (s.topFound) "1" else "0",
        if (s.bottomFound) "1" else "0",
        s.hintCount.toString(),
        s.elapsedSeconds.toString(),
    )
    return fields.joinToString(CC_SEP_TOP)
}

fun deserializeCrossclimbState(text: String?): CrossclimbSavedState? {
    if (text.isNullOrEmpty()) return null
    val f = text.split(CC_SEP_TOP)
    if (f.size != 13) return null
    val epochDay = f[1].toLongOrNull() ?: return null
    val puzzle = decodePuzzle(f[2]) ?: return null
    val phase = runCatching { CcPhase.valueOf(f[3]) }.getOrNull() ?: return null
    // A saved LOADING phase is treated as unusable state.
    if (phase == CcPhase.LOADING) return null
    // An empty field splits into one empty string, which matches only a one-slot ladder.
    val ladderInputs = f[4].split(CC_SEP_REC)
    // Any value other than "1" reads as false.
    val ladderFound = f[5].split(CC_SEP_REC).map { it == "1" }
    // This return exits deserializeCrossclimbState, because map is inline.
    val ladderSlotMap = f[6].split(CC_SEP_REC).map { it.toIntOrNull() ?: return null }
    val hintCount = f[11].toIntOrNull() ?: return null
    val elapsedSeconds = f[12].toIntOrNull() ?: return null
    val lc = puzzle.ladder.size
    if (ladderInputs.size != lc || ladderFound.size != lc || ladderSlotMap.size != lc) return null
    // The slot map must be a permutation of the ladder indexes. [1,0,2] passes, while [0,0,2]
    // fails.
    if (ladderSlotMap.toSet() != (0 until lc).toSet()) return null
    return CrossclimbSavedState(
        date = f[0],
        puzzleEpochDay = epochDay,
        puzzle = puzzle,
        phase = phase,
        ladderInputs = ladderInputs,
        ladderFound = ladderFound,
        ladderSlotMap = ladderSlotMap,
        topInput = f[7],
        bottomInput = f[8],
        topFound = f[9] == "1",
        bottomFound = f[10] == "1",
        hintCount = hintCount,
        elapsedSeconds = elapsedSeconds,
    )
}

/**
 * An empty set gives "", which deserializePlayedSet turns back into an empty set.
 */
fun serializePlayedSet(played: Set<Long>): String = played.joinToString(CC_SEP_TOP) { it.toString() }

fun deserializePlayedSet(text: String?): Set<Long> {
    if (text.isNullOrEmpty()) return emptySet()
    // Pieces that are not numbers are dropped instead of failing the whole set.
    return text.split(CC_SEP_TOP)
        .mapNotNull { it.toLongOrNull() }
        .toSet()
}
