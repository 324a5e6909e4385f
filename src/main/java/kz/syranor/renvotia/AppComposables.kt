/*
 * Holds the app's root UI: one composable that keeps the current screen and all shared state, and
 * a wrapper that applies the light Material theme around it. At first composition it loads the
 * saved leaderboard identity, runs the boot sequence behind an overlay, and starts listening for
 * deep links. On every lifecycle start it re-syncs reminders and reloads the settings, first from
 * cache and then from the server. A when block on the screen state shows one screen at a time.
 * Each screen's callbacks only change that state, or hand it to helpers such as submitUsername.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

object AppComposables {
    /**
     * State lives in remember holders here, so it survives recomposition but not leaving the
     * composition. Screens get values and callbacks from this lambda rather than owning the shared
     * state.
     */
    internal val content: @Composable () -> Unit = {
        val screen = remember { mutableStateOf(Screen.HOME) }
        val settings = remember { mutableStateOf(AppSettings()) }
        val reminderTick = remember { mutableStateOf(0) }
        val bootReady = remember { mutableStateOf(false) }
        val identity = remember { mutableStateOf<LeaderboardIdentity?>(null) }
        val showUsernameDialog = remember { mutableStateOf(false) }
        val leaderboardDay = remember { mutableStateOf(0L) }
        val deepLinkTick = remember { mutableStateOf(0) }
        val scope = rememberCoroutineScope()

        BackHandler(enabled = screen.value != Screen.HOME) { screen.value = Screen.HOME }

        LaunchedEffect(Unit) {
            // The identity is loaded before the boot sequence, so it is already known when the
            // overlay goes away.
            loadIdentityState(identity)
            bootSequence(bootReady)
            bootReady.value = true
        }
        DisposableEffect(Unit) {
            // Each message posted to the mailbox bumps the tick. The returned disposable is what
            // the effect runs when this content leaves the composition.
            DeepLinkMailbox.observe { deepLinkTick.value++ }
            DeepLinkObserverDisposable()
        }
        // Each deep link bumps the tick, which re-reads the mailbox and switches screens.
        LaunchedEffect(deepLinkTick.value) {
            // The effect also runs once at first composition, with tick 0, before any bump.
            followDeepLink(screen)
        }
        LifecycleEventEffect(Lifecycle.Event.ON_START) {
            // Bumped on every start so HomeScreen recomposes with fresh reminder state.
            reminderTick.value++
            scope.launch { syncReminders() }
            // Cached settings first, then the fetched ones, which are cached again.
            scope.launch {
                // The cached flags show at once while the fetch is still in flight. A missing or
                // unreadable cache leaves the current value alone.
                deserializeSettings(persistLoad("settings.state"))?.let { settings.value = it }
                // A null fetch keeps the cached settings, or the defaults if nothing was cached.
                fetchAppSettings()?.let {
                    settings.value = it
                    persistSave("settings.state", serializeSettings(it))
                }
            }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Only one screen is composed at a time. On any screen other than HOME, back returns
            // to HOME through the BackHandler above.
            when (screen.value) {
                Screen.HOME -> HomeScreen(
                    settings = settings.value,
                    reminderTick = reminderTick.value,
                    leaderboardEnabled = settings.value.leaderboardEnabled,
                    onOpenWordle = { screen.value = Screen.WORDLE },
                    onOpenTorteu = { screen.value = Screen.TORTEU },
                    onOpenCrossclimb = {
                        if (!settings.value.leaderboardEnabled || identity.value != null) {
                            // With the leaderboard off, or a name already set, the game opens
                            // directly.
                            screen.value = Screen.CROSSCLIMB
                        } else {
                            // Otherwise a name is asked for first. The dialog's confirm passes the
                            // screen state on to submitUsername.
                            showUsernameDialog.value = true
                        }
                    },
                    onOpenLeaderboards = {
                        leaderboardDay.value = astanaEpochDay
                        screen.value = Screen.LEADERBOARD
                    },
                    onOpenSettings = { screen.value = Screen.SETTINGS },
                )
                Screen.WORDLE -> WordleGame(onExit = { screen.value = Screen.HOME })
                Screen.TORTEU -> TorteuGame(onExit = { screen.value = Screen.HOME })
                // A solved game jumps to the leaderboard for today's Astana day.
                Screen.CROSSCLIMB -> CrossclimbGame(
                    identity = identity.value,
                    leaderboardEnabled = settings.value.leaderboardEnabled,
                    onExit = { screen.value = Screen.HOME },
                    onSolved = {
                        leaderboardDay.value = astanaEpochDay
                        screen.value = Screen.LEADERBOARD
                    },
                )
                // A leaderboardDay of 0 means no day was set, so today's Astana day is shown
                // instead.
                Screen.LEADERBOARD -> LeaderboardScreen(
                    identity = identity.value,
                    day = leaderboardDay.value.takeIf { it != 0L } ?: astanaEpochDay,
                    onExit = { screen.value = Screen.HOME },
                )
                Screen.SETTINGS -> SettingsScreen(
                    identity = identity.value,
                    leaderboardEnabled = settings.value.leaderboardEnabled,
                    onIdentityChanged = { identity.value = it },
                    onExit = { screen.value = Screen.HOME },
                )
            }
            // The dialog is drawn over whichever screen is showing. Dismissing it only hides it,
            // and the screen stays as it was.
            if (showUsernameDialog.value) {
                UsernameDialog(
                    title = "Атыңызды жазыңыз",
                    body = "Сөзкөпір рейтингінде осы ат көрінеді. Тек латын әріптері, " +
                        "20 таңбаға дейін. Кейін баптаулардан өзгертуге болады.",
                    confirmLabel = "Бастау",
                    onConfirm = { name -> submitUsername(name, identity, showUsernameDialog, screen) },
                    onDismiss = { showUsernameDialog.value = false },
                )
            }
            // Shown until the startup effect marks the app ready.
            if (!bootReady.value) BootLoaderOverlay()
        }
    }

    /**
     * Root entry, which wraps the app in the light Material 3 color scheme.
     */
    internal val themedContent: @Composable () -> Unit = { MaterialTheme(colorScheme = lightColorScheme()) { content() } }
}
