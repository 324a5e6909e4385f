/*
 * Loads the saved leaderboard identity into state and flushes pending scores only when one exists.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

suspend fun loadIdentityState(
    identity: MutableState<LeaderboardIdentity?>,
) {
    identity.value = loadIdentity()
    if (identity.value != null) flushPendingScore()
}
