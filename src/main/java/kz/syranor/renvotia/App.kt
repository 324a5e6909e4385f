package kz.syranor.renvotia

import androidx.compose.runtime.Composable

/** The root composable of the app. */
@Composable
fun App() {
    AppComposables.themedContent()
}
