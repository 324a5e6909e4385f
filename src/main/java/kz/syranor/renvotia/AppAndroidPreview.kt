/*
 * Shows the whole App composable in the Compose tooling preview.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
