/*
 * Immutable snapshot of one Torteu game: date, puzzle, status, words, progress history.
 */
package kz.syranor.renvotia

data class TorteuSavedState(
    val date: String,
    val puzzleId: String,
    val status: TorteuStatus,
    val mistakesRemaining: Int,
    val words: List<TorteuWord>,
    val clearedLevels: List<Int>,
    val history: List<List<Int>>,
)
