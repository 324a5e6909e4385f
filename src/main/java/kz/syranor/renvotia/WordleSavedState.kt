/*
 * One day's Wordle: its date, target word, and guesses in order.
 */
package kz.syranor.renvotia

data class WordleSavedState(
    val date: String,
    val target: String,
    val guesses: List<String>,
)
