/*
 * Registers a username for this device; success saves the identity, flushes a pending score,
 * closes the prompt and opens crossclimb.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/** Registers a typed username. Returns an error message, or null on success. */
suspend fun submitUsername(
    username: String,
    identity: MutableState<LeaderboardIdentity?>,
    askUsername: MutableState<Boolean>,
    screen: MutableState<Screen>,
): String? {
    when (val r = apiRegister(deviceId(), username)) {
        is ApiResult.Ok -> {
            saveIdentity(r.value)
            identity.value = r.value
            flushPendingScore()
            askUsername.value = false
            screen.value = Screen.CROSSCLIMB
            return null
        }
        is ApiResult.Fail -> {
            val problem = problemForErrorCode(r.code)
            // An unknown code, or a problem without text, falls through to the generic message
            // below.
            if (problem != null) usernameProblemText(problem)?.let { return it }
        }
        // Offline also closes the prompt and opens crossclimb, but saves no identity.
        ApiResult.Offline -> {
            askUsername.value = false
            screen.value = Screen.CROSSCLIMB
            return null
        }
    }
    return "Қате шықты, қайталап көріңіз"
}
