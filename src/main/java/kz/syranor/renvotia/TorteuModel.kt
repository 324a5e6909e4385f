package kz.syranor.renvotia

/** One group of four words; level 1..4 orders the groups and picks their colour. */
data class TorteuCategory(val name: String, val items: List<String>, val level: Int)

/** A day's puzzle: its four groups, an id built from them and the day of the year it was set for. */
data class TorteuPuzzle(val categories: List<TorteuCategory>, val puzzleId: String, val dayOfYear: Int)

/** A CSV row as parsed: the day of the year and its four groups. */
data class TorteuPuzzleRow(val dayOfYear: Int, val categories: List<TorteuCategory>)
