/*
 * Holds one composable lambda, run in an AnimatedVisibilityScope, that calls CopiedToast with a
 * fixed message.
 */
package kz.syranor.renvotia

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal object CrossclimbComposables {
    val copiedToast: @Composable AnimatedVisibilityScope.() -> Unit = {
        CopiedToast("Нәтиже көшірілді")
    }
}
