/*
 * Loads the leaderboard by delegating to leaderboardScreenLoad, with the last flag fixed.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

suspend fun loadLeaderboard(
    identity: LeaderboardIdentity,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    day: MutableState<Long>,
    board: MutableState<Board>,
    refreshing: MutableState<Boolean>,
) {
    // Every argument passes through unchanged except the trailing false.
    leaderboardScreenLoad(identity, loading, failed, day, board, refreshing, false)
}
