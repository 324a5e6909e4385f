package kz.syranor.renvotia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * «Нәтиже көшірілді!» тосын хабарды қысқа уақыт көрсетеді де жабады.
 * Кейінгі хабар көрініп үлгеріп кетпесін деп, тек осы хабар әлі тұрғанда ғана алып тастайды.
 */
suspend fun showHomeToastBriefly(toast: MutableState<String?>) {
    toast.value = "Нәтиже көшірілді!"
    // delay is cancellable, so cancelling the caller skips the clearing check below.
    delay(1_600)
    if (toast.value == "Нәтиже көшірілді!") toast.value = null
}
