/*
 * Asks the server to forget a leaderboard identity. On success it clears the saved identity keys
 * and notifies the caller. Either way it shows a result toast for 2.6 seconds.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun removeLeaderboardIdentity(
    identity: LeaderboardIdentity,
    onIdentityChange: (LeaderboardIdentity?) -> Unit,
    toast: MutableState<String?>
) {
    val result = apiForget(identity)

    if (result is ApiResult.Ok) {
        // Stored keys are emptied only on ApiResult.Ok, so a failed call keeps the local identity.
        persistSave("lb.identity", "")
        persistSave("lb.pending", "")
        onIdentityChange(null)
        toast.value = "Атыңыз жойылды"
    } else {
        toast.value = "Жою мүмкін болмады. Кейінірек көріңіз"
    }
    delay(2_600)
    // Clears the toast even if another message replaced it during the delay.
    toast.value = null
}
