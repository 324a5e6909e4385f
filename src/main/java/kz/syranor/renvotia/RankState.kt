package kz.syranor.renvotia

/**
 * Leaderboard placement for a daily mode.
 *  - [Known] carries the player's place and the total number of ranked players.
 */
sealed class RankState {
    /**
     * These three carry no data, so one shared instance each suffices.
     */
    object Hidden : RankState()
    object Loading : RankState()
    object Unavailable : RankState()
    data class Known(val place: Int, val total: Int) : RankState()
}
