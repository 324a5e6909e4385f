/*
 * Holds a card's game state and remaining count, defaulting to NONE and zero.
 */
package kz.syranor.renvotia

data class CardProgress(val state: GameState = GameState.NONE, val remaining: Int = 0)
