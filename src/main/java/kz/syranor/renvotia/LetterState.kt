/*
 * Lists the four states a letter can hold: empty, correct, present, absent.
 */
package kz.syranor.renvotia

enum class LetterState { EMPTY, CORRECT, PRESENT, ABSENT }
