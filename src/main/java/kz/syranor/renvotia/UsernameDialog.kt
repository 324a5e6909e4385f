/*
 * Asks for a username in an alert dialog with one text field. Pressing confirm first sets `busy`,
 * which disables both the field and the button. It then launches `submitUsername` in the dialog's
 * scope, handing it the text, error and busy holders together with `onConfirm`. A non-null `error`
 * marks the field as invalid and shows its text underneath. Dismissal is left entirely to the
 * caller's `onDismiss`, so the caller decides when the dialog goes away.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Asks for a username; [onConfirm] gets the normalized name and returns the error to show, or null. */
@Composable
fun UsernameDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: suspend (String) -> String?,
    onDismiss: () -> Unit = {},
) {
    // The field starts empty each time the dialog enters composition.
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Set before the coroutine is launched, so a second tap cannot start another submission while
    // one is pending.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(body)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.testTag("username_field"),
                    enabled = !busy.value,
                    singleLine = true,
                    isError = error.value != null,
                )
                // Shown in the theme's error colour only while an error is set.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy.value = true
                    scope.launch { submitUsername(text, error, busy, onConfirm) }
                },
                enabled = !busy.value,
                modifier = Modifier.testTag("username_confirm"),
            ) { Text(confirmLabel) }
        },
    )
}
