/*
 * Draws the on-screen keyboard from four fixed rows and colours each letter key by its verdict in
 * keyStates. Every tap passes the key's string to onKey unchanged: a letter, KEY_ENTER or
 * KEY_BACKSPACE. The caller therefore compares against these constants.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These strings are both what onKey receives and part of the test tags, such as key:ENTER. They
 * are the only keys longer than one character, which is how the layout spots its wide keys.
 */
const val KEY_ENTER = "ENTER"
const val KEY_BACKSPACE = "BACKSPACE"

/**
 * The rows hold 10, 12, 11 and 11 keys, and the last row places Enter and Backspace at its two
 * ends.
 */
private val KEY_ROWS = listOf(
    listOf("ә", "і", "ң", "ғ", "ү", "ұ", "қ", "ө", "һ", "ё"),
    listOf("й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х", "ъ"),
    listOf("ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э"),
    listOf(KEY_ENTER, "я", "ч", "с", "м", "и", "т", "ь", "б", "ю", KEY_BACKSPACE),
)

/** The colour of a letter's verdict, on a tile or a key. */
fun LetterState.color(): Color = when (this) {
    // The EMPTY colour also paints keys with no verdict and both wide keys.
    LetterState.CORRECT -> Color(0xFF6AAA64)
    LetterState.PRESENT -> Color(0xFFC9B458)
    LetterState.ABSENT -> Color(0xFF787C7E)
    LetterState.EMPTY -> Color(0xFFD3D6DA)
}

/**
 * The on-screen Kazakh keyboard. A letter key sends its lowercase letter, the others send
 * [KEY_ENTER] and [KEY_BACKSPACE]; each key has the test tag "key:<key>".
 */
@Composable
fun KazakhKeyboard(
    onKey: (String) -> Unit,
    keyStates: Map<Char, LetterState> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().navigationBarsPadding().padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (row in KEY_ROWS) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                for (key in row) {
                    // Each row shares its width by weight. The last row has 9 letters at 1 plus 2
                    // wide keys at 1.6, 12.2 units in all, so each letter gets about 8% of the
                    // width.
                    val wide = key.length > 1
                    // The lookup uses the key's first character, so keyStates must hold the same
                    // lowercase letters. A letter missing from the map falls back to EMPTY.
                    val state = if (wide) LetterState.EMPTY else keyStates[key[0]] ?: LetterState.EMPTY
                    Box(
                        Modifier
                            .weight(if (wide) 1.6f else 1f)
                            .height(48.dp)
                            .background(state.color(), RoundedCornerShape(4.dp))
                            .clickable { onKey(key) }
                            .testTag("key:$key"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text is black on the EMPTY colour and white on any verdict colour.
                        Text(
                            text = when (key) { KEY_ENTER -> "Енгізу"; KEY_BACKSPACE -> "⌫"; else -> key },
                            fontSize = if (wide) 11.sp else 16.sp,
                            color = if (state == LetterState.EMPTY) Color.Black else Color.White,
                        )
                    }
                }
            }
        }
    }
}
