/*
 * Five kinds of username problem, listed as plain enum constants.
 */
package kz.syranor.renvotia

enum class UsernameProblem { SHORT, LONG, CHARSET, TAKEN, BLOCKED }
