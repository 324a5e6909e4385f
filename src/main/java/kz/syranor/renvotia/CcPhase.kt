package kz.syranor.renvotia

/** The phases of a puzzle, in play order. */
enum class CcPhase {
    LOADING,
    FILL_MIDDLES,
    REORDER,
    FILL_ENDS,
    /**
     * Entries follow play order, so keep WON last when adding phases.
     */
    WON,
}
