package kz.syranor.renvotia

/** An entry in the board: a real ranked row, or a skipped-places gap. */
sealed class BoardItem {
    data class Row(val row: BoardRow) : BoardItem()
    /**
     * One shared instance; a gap holds no row and no place.
     */
    object Gap : BoardItem()
}
