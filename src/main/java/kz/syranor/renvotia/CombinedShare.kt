package kz.syranor.renvotia

/**
 * Builds the combined share text: every game's share text concatenated
 * with a blank line between games. Blank bodies are skipped.
 */
fun buildCombinedShareText(bodies: List<String>): String =
    bodies.filter { it.isNotBlank() }.joinToString("\n\n")

/**
 * Whether every daily game has been finished. CrossClimb only counts once
 * it has been released.
 */
fun allDailyGamesFinished(
    wordleFinished: Boolean,
    torteuFinished: Boolean,
    crossclimbFinished: Boolean,
    crossclimbReleased: Boolean,
): Boolean =
    wordleFinished && torteuFinished && (!crossclimbReleased || crossclimbFinished)
