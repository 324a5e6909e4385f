/*
 * Shows and edits the daily reminder settings and, when the leaderboard is on, the player's
 * leaderboard name. Reminder settings start at their defaults and are replaced once by the stored
 * copy. Each switch or time change is launched in the screen's coroutine scope and passes the
 * `reminders` holder to a helper together with the new value. Renaming goes through
 * `UsernameDialog` with `renameIdentity` as its confirm step. Rename and removal report the new
 * identity, or null, through `onIdentityChanged`. The `toast` holder is shared with the removal
 * call and drawn at the bottom of the screen.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Reminder switches and time, and the leaderboard name (rename, remove). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    identity: LeaderboardIdentity?,
    leaderboardEnabled: Boolean,
    onIdentityChanged: (LeaderboardIdentity?) -> Unit,
    onExit: () -> Unit,
) {
    // Default settings are shown until the load below finishes; if the stored value does not
    // deserialize (null), the defaults stay.
    val reminders = remember { mutableStateOf(ReminderSettings()) }
    val picking = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        deserializeReminderSettings(persistLoad(REMINDER_SETTINGS_KEY))?.let { reminders.value = it }
    }
    // Snapshot for this composition; the switch handlers build their new value by copying `r`, so
    // each change starts from the settings currently shown.
    val r = reminders.value
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            GameHeader("Баптаулар", onExit)
            SwitchRow("Күнделікті еске салу", r.dailyEnabled, "daily_switch") {
                // Launched in the remembered scope, so the work is cancelled if the screen leaves
                // composition.
                scope.launch { persistAndSync(reminders, r.copy(dailyEnabled = it)) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Уақыты", Modifier.weight(1f))
                Text(
                    formatReminderTime(r.dailyHour, r.dailyMinute),
                    Modifier.testTag("daily_time").clickable { picking.value = true }.padding(12.dp),
                    fontSize = 18.sp,
                )
            }
            // Same path as the daily switch, changing only `lastCallEnabled`.
            SwitchRow("Соңғы ескерту (23:00)", r.lastCallEnabled, "lastcall_switch") {
                scope.launch { persistAndSync(reminders, r.copy(lastCallEnabled = it)) }
            }
            // Both the flag and a non-null identity are needed; otherwise the name, rename and
            // remove controls are absent.
            if (leaderboardEnabled && identity != null) {
                Text("Рейтингтегі атыңыз", Modifier.padding(start = 16.dp, top = 24.dp), color = Color.Gray)
                Text(identity.username, Modifier.padding(horizontal = 16.dp), fontSize = 18.sp)
                TextButton(onClick = { renaming.value = true }) { Text("Атты өзгерту") }
                // `removeLeaderboardIdentity` receives the callback and the toast holder, so it
                // can report the result on this screen.
                TextButton(onClick = { scope.launch { removeLeaderboardIdentity(identity, onIdentityChanged, toast) } }) {
                    Text("Атымды жою", color = Color(0xFFC62828))
                }
            }
        }
        // Drawn last in the Box, so the toast sits above the column.
        toast.value?.let { CopiedToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)) }
    }
    // The picker state is remembered inside this branch, so closing the dialog drops it and each
    // reopening starts from the current `dailyHour`/`dailyMinute`.
    if (picking.value) {
        val state = rememberTimePickerState(r.dailyHour, r.dailyMinute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { picking.value = false },
            confirmButton = {
                TextButton(onClick = {
                    picking.value = false
                    scope.launch { updateReminderTime(reminders, state.hour, state.minute) }
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking.value = false }) { Text("Бас тарту") } },
            text = { TimeInput(state) },
        )
    }
    // `onConfirm` returns error text; only a null result (saved) closes the dialog, and an error
    // keeps it open so `UsernameDialog` can show the text.
    if (renaming.value && identity != null) {
        UsernameDialog(
            title = "Атты өзгерту",
            body = "Тек латын әріптері, сандар және _, 3–20 таңба.",
            confirmLabel = "Сақтау",
            onConfirm = { name -> renameIdentity(identity, name, onIdentityChanged).also { if (it == null) renaming.value = false } },
            onDismiss = { renaming.value = false },
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag(tag))
    }
}

/** Checks that [name] is free, then renames; returns the error text, or null once saved. */
private suspend fun renameIdentity(
    identity: LeaderboardIdentity,
    name: String,
    onIdentityChanged: (LeaderboardIdentity?) -> Unit,
): String? {
    // Fallback text used when no more specific message is available.
    val failed = "Қате шықты, қайталап көріңіз"
    val offline = "Интернет байланысы жоқ. Кейінірек көріңіз"
    // The name must be reported free before any rename is attempted.
    val free = apiNameFree(name)
    // A successful check that reports the name as taken yields the taken text, or the generic
    // failure if `usernameProblemText` gives null.
    if (free is ApiResult.Ok && !free.value) return usernameProblemText(UsernameProblem.TAKEN) ?: failed
    // Any result of the check other than Ok is reported as no connection.
    if (free !is ApiResult.Ok) return offline
    return when (val r = apiRename(identity, name)) {
        is ApiResult.Ok -> {
            // The stored name is the one the server returned in `r.value`, not necessarily the
            // typed `name`.
            val renamed = identity.copy(username = r.value)
            // Saved before the callback, so the caller is told only after the new identity is
            // stored.
            saveIdentity(renamed)
            onIdentityChanged(renamed)
            null
        }
        is ApiResult.Fail -> problemForErrorCode(r.code)?.let { usernameProblemText(it) } ?: failed
        else -> offline
    }
}
