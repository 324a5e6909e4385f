/*
 * Pairs one puzzle with the epoch day it is stored under.
 */
package kz.syranor.renvotia

data class CrossclimbPuzzleRow(val epochDay: Long, val puzzle: CrossclimbPuzzle)
