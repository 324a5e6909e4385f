/*
 * Plain value pairing a word with its clue; equality compares both.
 */
package kz.syranor.renvotia

data class WordEntry(
    val word: String,
    val clue: String,
)
