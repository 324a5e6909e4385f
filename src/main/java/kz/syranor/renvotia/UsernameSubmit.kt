package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/** Normalize the typed name, hand it to [onSubmit] and show what it returns as the error. */
suspend fun submitUsername(
    text: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onSubmit: suspend (String) -> String?,
) {
    val name = normalizeUsername(text.value)
    val result = onSubmit(name)
    // A null result from onSubmit clears any earlier error.
    error.value = result
    // busy is reset only after the result has been written.
    busy.value = false
}
