/*
 * Holds a puzzle's end words and ladder; fullChain orders them top, ladder, bottom.
 */
package kz.syranor.renvotia

data class CrossclimbPuzzle(
    val topEnd: WordEntry,
    val ladder: List<WordEntry>,
    val bottomEnd: WordEntry
) {
    val wordLength: Int get() = ladder.first().word.length
    val fullChain: List<WordEntry> get() = listOf(topEnd) + ladder + bottomEnd
}
