/*
 * Shows a fixed toast message for 1600 ms, then clears it.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun showResultToast(toast: MutableState<String?>) {
    val message = "Нәтиже көшірілді!"
    toast.value = message
    delay(1600)
    // Skips clearing if another message replaced it meanwhile.
    if (toast.value == message) toast.value = null
}
