package kz.syranor.renvotia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A short dark message pill, such as the one that confirms a copied result. */
@Composable
fun CopiedToast(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = Color.White,
        modifier = modifier
            .background(Color(0xE6222222), RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 10.dp),
    )
}
