/*
 * Holds one game's result: puzzle day, seconds taken and hints used.
 */
package kz.syranor.renvotia

data class PendingScore(val game: String, val puzzleDay: Long, val seconds: Int, val hints: Int)
