/*
 * Three outcomes of a Torteu game: in progress, won, lost.
 */
package kz.syranor.renvotia

enum class TorteuStatus { IN_PROGRESS, WIN, LOSS }
