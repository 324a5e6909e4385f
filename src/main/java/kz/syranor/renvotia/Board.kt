package kz.syranor.renvotia

/** A leaderboard page: the ranked rows plus my place. */
data class Board(
    val day: Long,
    val total: Int,          // how many ranked players for this day
    val myPlace: Int?,       // null when I haven't placed
    val items: List<BoardItem>,
) {
    /**
     * Null when no ranked row is mine; Gap entries never match.
     */
    val myRow: BoardRow? get() = items.filterIsInstance<BoardItem.Row>()
        .firstOrNull { it.row.isMe }?.row
}
