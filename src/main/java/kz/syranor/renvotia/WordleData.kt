/*
 * Scores Wordle guesses, builds share text, stores game state and statistics as delimited strings,
 * and updates statistics after each finished game. evaluate is the core: isWordleWin and
 * isWordleLoss read the outcome from a saved state's guesses, and both share builders run every
 * guess through evaluate to draw the emoji grid. Each serializer has a matching parser that
 * returns null when the text is missing or has the wrong shape. recordWin and recordLoss return
 * new WordleStats values, and a helper counts seconds to the next Astana midnight.
 */
package kz.syranor.renvotia

import kotlin.time.Clock

// ─────────────────────────────────────────────────────────────────────────────
// Pure Wordle Logic
// ─────────────────────────────────────────────────────────────────────────────

const val WORDLE_MAX_TRIES = 6

/**
 * Pass 1 indexes the target by guess position, so the guess must not be longer than the target.
 * Example: guess EERIE against target CRANE. Pass 1 marks the last E CORRECT and consumes it. In
 * pass 2 the first two Es find no E left and stay ABSENT, and R finds target index 1 and becomes
 * PRESENT.
 */
fun evaluate(guess: String, target: String): List<LetterState> {
    val guessChars  = guess.toCharArray()
    val targetChars = target.toCharArray()
    val result = MutableList(guessChars.size) { LetterState.ABSENT }

    // Pass 1 — correct positions
    for (i in guessChars.indices) {
        if (guessChars[i] == targetChars[i]) {
            result[i] = LetterState.CORRECT
            // Consuming the matched letter keeps pass 2 from also counting it as PRESENT for a
            // duplicate elsewhere in the guess.
            targetChars[i] = '#'
        }
    }
    // Pass 2 — present (letter exists but wrong position)
    for (i in guessChars.indices) {
        if (result[i] != LetterState.CORRECT) {
            val t = targetChars.indexOf(guessChars[i])
            if (t >= 0) {
                result[i] = LetterState.PRESENT
                targetChars[t] = '#'
            }
        }
    }
    return result
}

/**
 * The win test is exact and case-sensitive. With no guesses, lastOrNull gives null, which never
 * equals the target.
 */
fun isWordleWin(s: WordleSavedState) = s.guesses.lastOrNull() == s.target
/**
 * Fewer than WORDLE_MAX_TRIES guesses without a win means the game is still in progress, not lost.
 */
fun isWordleLoss(s: WordleSavedState) = s.guesses.size >= WORDLE_MAX_TRIES && !isWordleWin(s)

// Converts the emoji grid to a shareable string.
fun wordleShareBody(guesses: List<String>, target: String): String {
    // The score is guesses.size, so a finished loss shows the maximum count. A blank line
    // separates the header from the grid.
    return "Сөзділ ${getAstanaDayOfYear()} ${guesses.size}/$WORDLE_MAX_TRIES\n\n${wordleEmojiGrid(guesses, target)}"
}

// One row of colored squares per guess.
private fun wordleEmojiGrid(guesses: List<String>, target: String): String =
    guesses.joinToString(separator = "\n") { g ->
        evaluate(g, target).joinToString(separator = "") { s -> when (s) {
            // CORRECT and PRESENT each get their own square emoji. Every other state falls to the
            // black square.
            LetterState.CORRECT -> "\uD83D\uDFE9"
            LetterState.PRESENT -> "\uD83D\uDFE8"
            else                -> "⬛"
        }}
    }

/**
 * Same grid as wordleShareBody, but the header has a colon after the title and only one newline
 * before the grid.
 */
fun wordleCombinedBlock(guesses: List<String>, target: String): String {
    return "Сөзділ: ${getAstanaDayOfYear()} ${guesses.size}/$WORDLE_MAX_TRIES\n${wordleEmojiGrid(guesses, target)}"
}

// ─────────────────────────────────────────────────────────────────────────────
// Persistence
// ─────────────────────────────────────────────────────────────────────────────

private const val SEP_TOP = "\u0001"   // field separator (SOH)
/**
 * Control characters serve as separators so ordinary words and numbers cannot collide with them.
 * The same two levels are used for state and stats.
 */
private const val SEP_REC = "\u0002"   // list separator (STX)

const val WORDLE_STATE_KEY = "wordle.state"
const val WORDLE_STATS_KEY = "wordle.stats"

// Serialize/Deserialize for WordleSavedState
fun serializeWordleState(s: WordleSavedState): String {
    // With no guesses the third field is empty, and that empty field is what the parser must
    // handle.
    return listOf(s.date, s.target, s.guesses.joinToString(SEP_REC)).joinToString(SEP_TOP)
}

fun deserializeWordleState(text: String?): WordleSavedState? {
    if (text.isNullOrEmpty()) return null
    val parts = text.split(SEP_TOP)
    // A date or target containing SEP_TOP would change the field count, so the record is rejected.
    if (parts.size != 3) return null
    // Splitting an empty string gives one empty element. The filter turns it back into an empty
    // guess list.
    val guesses = parts[2].split(SEP_REC).filter { it.isNotEmpty() }
    return WordleSavedState(
        date = parts[0],
        target = parts[1],
        guesses = guesses
    )
}

// Serialize/Deserialize for WordleStats (all fields are numbers)
fun serializeWordleStats(s: WordleStats): String {
    val distPart = s.guessDistribution.joinToString(SEP_REC)
    return listOf(
        "${s.gamesPlayed}",
        "${s.gamesWon}",
        "${s.currentStreak}",
        "${s.maxStreak}",
        distPart,
    ).joinToString(SEP_TOP)
}

fun deserializeWordleStats(text: String?): WordleStats? {
    if (text.isNullOrEmpty()) return null
    val parts = text.split(SEP_TOP)
    if (parts.size != 5) return null
    // Any non-numeric counter rejects the whole record rather than defaulting it.
    val gamesPlayed    = parts[0].toIntOrNull() ?: return null
    val gamesWon       = parts[1].toIntOrNull() ?: return null
    val currentStreak  = parts[2].toIntOrNull() ?: return null
    val maxStreak      = parts[3].toIntOrNull() ?: return null
    val guessDist      = parts[4].split(SEP_REC)
        .mapNotNull { it.toIntOrNull() }
    // mapNotNull silently drops bad entries. This size check turns any dropped or extra entry into
    // a rejection.
    if (guessDist.size != WORDLE_MAX_TRIES) return null
    return WordleStats(
        gamesPlayed       = gamesPlayed,
        gamesWon          = gamesWon,
        currentStreak     = currentStreak,
        maxStreak         = maxStreak,
        guessDistribution = guessDist,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// WordleStats logic
// ─────────────────────────────────────────────────────────────────────────────

// Kazakh collective numeral for n (1..6), otherwise the plain number
fun kazakhCollective(n: Int): String = when (n) {
    1 -> "біреуі"
    2 -> "екеуі"
    3 -> "үшеуі"
    4 -> "төртеуі"
    5 -> "бесеуі"
    6 -> "алтауы"
    else -> n.toString()
}

// Returns seconds until next midnight in Astana (UTC+5)
fun secondsUntilNextAstanaDay(): Long {
    val nowMs     = Clock.System.now().toEpochMilliseconds()
    // A fixed offset with no time-zone lookup: Astana time is always treated as UTC+5.
    val astanaMs  = nowMs + (5L * 60 * 60 * 1000)   // UTC+5
    val dayMs     = 24L * 60 * 60 * 1000
    // Example: at 18:30 UTC it is 23:30 in Astana, so 1800 seconds remain. At exactly midnight the
    // remainder is 0, so the result is a full 86400 seconds, never 0.
    val msLeft    = dayMs - astanaMs.mod(dayMs)
    return msLeft / 1000
}

fun WordleStats.recordWin(tries: Int): WordleStats {
    val newDist   = guessDistribution.toMutableList()
    // tries is the guess count, so a 3-guess win bumps index 2. Out-of-range tries still count the
    // game and win but leave the distribution unchanged.
    if (tries in 1..newDist.size) newDist[tries - 1]++
    val newStreak = currentStreak + 1
    return WordleStats(
        gamesPlayed       = gamesPlayed + 1,
        gamesWon          = gamesWon + 1,
        currentStreak     = newStreak,
        maxStreak         = maxOf(newStreak, maxStreak),
        guessDistribution = newDist,
    )
}

/**
 * A loss counts the game and resets the streak, keeping gamesWon, maxStreak and the distribution.
 */
fun WordleStats.recordLoss(): WordleStats = copy(
    gamesPlayed   = gamesPlayed + 1,
    currentStreak = 0,
)
