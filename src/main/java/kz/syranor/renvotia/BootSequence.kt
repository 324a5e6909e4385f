package kz.syranor.renvotia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Touches the guess list on a background thread, waits for three composition frames and then
 * flips [bootReady] to true.
 */
suspend fun CoroutineScope.bootSequence(bootReady: MutableState<Boolean>) {
    // Launched as a child without awaiting, so bootReady can turn true before the word list
    // finishes loading.
    launch(Dispatchers.Default) {
        // Forces the word list to load off the main thread.
        VALID_GUESSES.size
    }
    // Each withFrameNanos suspends until the next frame, so this waits three frames.
    repeat(3) { withFrameNanos { } }
    bootReady.value = true
}
