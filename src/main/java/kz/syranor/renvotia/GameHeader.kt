/*
 * Draws the top bar of the game screens and supplies the title font that the home cards also use.
 * GameHeader lays out a tappable back arrow and the title in one row. Tapping the arrow only calls
 * onBack, so the caller decides where Back leads.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.painterResource
import renvotia.composeapp.generated.resources.Res
import renvotia.composeapp.generated.resources.back_arrow
import renvotia.composeapp.generated.resources.sf_pro_display_black

/** The title font of the screens. */
@Composable
fun titleFont(): FontFamily = FontFamily(Font(Res.font.sf_pro_display_black))

/** A screen's top bar: the back arrow and the title. */
@Composable
fun GameHeader(title: String, onBack: () -> Unit) {
    // statusBarsPadding keeps the bar below the system status bar, and the 8 dp padding is added
    // inside that inset.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow image itself is the touch target, 40 dp square, with a content description for
        // screen readers.
        Image(
            painter = painterResource(Res.drawable.back_arrow),
            contentDescription = "Артқа",
            modifier = Modifier.size(40.dp).clickable(onClick = onBack),
        )
        // Fixed 12 dp gap between the arrow and the title.
        Spacer(Modifier.width(12.dp))
        // titleFont rebuilds its FontFamily from the bundled font resource on every call,
        // including each recomposition.
        Text(title, fontSize = 22.sp, fontFamily = titleFont())
    }
}
