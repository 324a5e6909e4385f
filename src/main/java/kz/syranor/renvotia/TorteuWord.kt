/*
 * Pairs a word with its level; selected defaults to false.
 */
package kz.syranor.renvotia

data class TorteuWord(val word: String, val level: Int, val selected: Boolean = false)
