/*
 * Shows the home menu: one card per daily game, a share button once every game is finished, and
 * buttons for the rating and settings. HomeScreen reads each game's saved state from persistence
 * and keeps it only when its date matches today's astanaDate. It turns that state into a
 * CardProgress, which GameCard renders as a status line. The Crossclimb card can also be swiped
 * sideways toward the rating, and countSwipe increments a persisted swipe counter. GameState's
 * declaration order matters, because the finished checks compare with >= WON.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import renvotia.composeapp.generated.resources.Res
import renvotia.composeapp.generated.resources.cloverlogo
import renvotia.composeapp.generated.resources.fonchik
import renvotia.composeapp.generated.resources.poweredbyforte
import renvotia.composeapp.generated.resources.qulyp
import renvotia.composeapp.generated.resources.sozdillogo
import renvotia.composeapp.generated.resources.sozkopirlogo

/** Where today's game of a card stands; the finished states come last. */
enum class GameState { NONE, PLAYING, WON, LOST }

/** Counts one swipe to the rating under "home.swipes"; it outlives the home screen that the swipe leaves. */
fun countSwipe(scope: CoroutineScope) {
    // NonCancellable lets the read, increment and write finish even after the caller's scope is
    // cancelled, as when a swipe navigates away and the home composition leaves. A missing or
    // non-numeric stored value counts as 0, so the first swipe stores "1".
    scope.launch(NonCancellable) {
        persistSave("home.swipes", ((persistLoad("home.swipes")?.toIntOrNull() ?: 0) + 1).toString())
    }
}

/** Covers the screen while the app boots. */
@Composable
fun BootLoaderOverlay() {
    // The opaque white background hides everything beneath while the spinner sits centred.
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** The home screen: a card per game with today's progress, the entries the flags allow and the combined share. */
@Composable
fun HomeScreen(
    settings: AppSettings,
    reminderTick: Int,
    leaderboardEnabled: Boolean,
    onOpenWordle: () -> Unit,
    onOpenTorteu: () -> Unit,
    onOpenCrossclimb: () -> Unit,
    onOpenLeaderboards: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // This scope is tied to this composition. The swipe animations and the toast run in it and are
    // cancelled when the home screen leaves.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // toast holds the message drawn at the bottom, or null for none; it is handed to
    // showHomeToastBriefly after a share.
    val toast = remember { mutableStateOf<String?>(null) }
    // The saved states start null, so every card shows the not-started line until the effect below
    // has loaded them.
    val wordle = remember { mutableStateOf<WordleSavedState?>(null) }
    val torteu = remember { mutableStateOf<TorteuSavedState?>(null) }
    val climb = remember { mutableStateOf<CrossclimbSavedState?>(null) }
    val unlocked = remember { mutableStateOf(false) }
    // The effect is keyed on reminderTick, so the states are reread whenever the caller changes
    // that value, not only on first composition. A save from an earlier day fails the date check
    // and becomes null, so its card reverts to not started. unlocked is true only when the stored
    // unlock value is exactly today's date.
    LaunchedEffect(reminderTick) {
        val today = astanaDate
        wordle.value = deserializeWordleState(persistLoad(WORDLE_STATE_KEY))?.takeIf { it.date == today }
        torteu.value = deserializeTorteuState(persistLoad(TORTEU_STATE_KEY))?.takeIf { it.date == today }
        climb.value = deserializeCrossclimbState(persistLoad(CROSSCLIMB_STATE_KEY))?.takeIf { it.date == today }
        unlocked.value = persistLoad(CROSSCLIMB_UNLOCK_KEY) == today
    }
    val w = wordle.value
    val t = torteu.value
    val c = climb.value
    // Wordle with no guesses counts as not started. While playing, the remaining count is
    // WORDLE_MAX_TRIES minus the guesses made; with a limit of 6 and 2 guesses, the card would
    // show 4.
    val wordleProgress = when {
        w == null || w.guesses.isEmpty() -> CardProgress()
        isWordleWin(w) -> CardProgress(GameState.WON)
        isWordleLoss(w) -> CardProgress(GameState.LOST)
        else -> CardProgress(GameState.PLAYING, WORDLE_MAX_TRIES - w.guesses.size)
    }
    // Torteu shows its own mistakesRemaining as the count while playing.
    val torteuProgress = when {
        t == null -> CardProgress()
        t.status == TorteuStatus.WIN -> CardProgress(GameState.WON)
        t.status == TorteuStatus.LOSS -> CardProgress(GameState.LOST)
        else -> CardProgress(GameState.PLAYING, t.mistakesRemaining)
    }
    // Crossclimb has no lost state here: any saved state that is not WON shows as in progress,
    // with no count.
    val climbProgress = when {
        c == null -> CardProgress()
        c.phase == CcPhase.WON -> CardProgress(GameState.WON)
        else -> CardProgress(GameState.PLAYING)
    }
    // Crossclimb is reported to allDailyGamesFinished as released only when it is also enabled.
    // The >= WON checks treat both WON and LOST as finished for Wordle and Torteu, while
    // Crossclimb counts as finished only when won.
    val released = crossclimbReleased(settings.sozkopirReleaseDate)
    val allFinished = allDailyGamesFinished(
        wordleFinished = wordleProgress.state >= GameState.WON,
        torteuFinished = torteuProgress.state >= GameState.WON,
        crossclimbFinished = climbProgress.state == GameState.WON,
        crossclimbReleased = released && settings.sozkopirEnabled,
    )
    // maxTravel is 120 dp converted to pixels for the swipe helpers, for example 240 px at density
    // 2. dragX keeps the card's horizontal offset across recompositions.
    val maxTravel = with(LocalDensity.current) { 120.dp.toPx() }
    val dragX = remember { Animatable(0f) }

    Box(Modifier.fillMaxSize()) {
        // The background image is cropped to fill the whole screen behind the scrolling column.
        Image(
            painterResource(Res.drawable.fonchik), null,
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GameCard(Res.drawable.sozdillogo, "Сөзділ", wordleProgress, false, onOpenWordle)
            GameCard(Res.drawable.cloverlogo, "Төртеу түгел", torteuProgress, false, onOpenTorteu)
            // The Crossclimb card is locked until its release date has passed or today's unlock is
            // stored. Its draggable is enabled only when the leaderboard is. Dragging works even
            // on a locked card, because locking only disables the click.
            if (settings.sozkopirEnabled) {
                GameCard(
                    Res.drawable.sozkopirlogo, "Сөзкөпір", climbProgress, !released && !unlocked.value,
                    onOpenCrossclimb,
                    Modifier.draggable(
                        rememberDraggableState { delta -> scope.launch { moveSwipeOffset(dragX, delta, maxTravel) } },
                        Orientation.Horizontal,
                        enabled = leaderboardEnabled,
                        onDragStopped = {
                            if (swipeToRatingFlag(dragX.value < 0f)) {
                                // On release, swipeToRatingFlag is asked whether a leftward drag
                                // (negative offset) should lead to the rating. If so, settleSwipe
                                // gets 60% of maxTravel, for example 144 of 240 px, together with
                                // the rating callback; otherwise the offset is reset.
                                settleSwipe(dragX, maxTravel * 0.6f, onOpenLeaderboards, scope)
                            } else resetSwipeOffset(dragX)
                        },
                    ).offset { IntOffset(dragX.value.roundToInt(), 0) },
                )
            }
            // The share text combines blocks for whichever saved states exist, and Crossclimb adds
            // a block only when won. After copying to the clipboard, the button launches the brief
            // toast.
            if (allFinished) {
                Button(onClick = {
                    clipboard.setText(AnnotatedString(buildCombinedShareText(listOfNotNull(
                        w?.let { wordleCombinedBlock(it.guesses, it.target) },
                        t?.let { torteuCombinedBlock(it.history) },
                        c?.takeIf { it.phase == CcPhase.WON }?.let { crossclimbCombinedBlock(it.elapsedSeconds, it.hintCount) },
                    ))))
                    scope.launch { showHomeToastBriefly(toast) }
                }) { Text("Нәтижені бөлісу") }
            }
            // The rating and settings buttons each depend on their own flag; with both off, the
            // row is empty.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (leaderboardEnabled) Button(onClick = onOpenLeaderboards) { Text("Рейтинг") }
                if (settings.settingsButtonEnabled) Button(onClick = onOpenSettings) { Text("Баптаулар") }
            }
            if (settings.showForteLabel) {
                Image(painterResource(Res.drawable.poweredbyforte), null, Modifier.padding(top = 8.dp).size(160.dp, 32.dp))
            }
        }
        // The toast is drawn last in the Box, so it sits above the column near the bottom edge.
        toast.value?.let { CopiedToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)) }
    }
}

/** One game's card: logo, title and today's progress; a locked card shows the lock and opens nothing. */
@Composable
private fun GameCard(
    logo: DrawableResource,
    title: String,
    progress: CardProgress,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the swipe offset moves the whole card, white
    // background included. Clicks are disabled on a locked card, but the caller's draggable is
    // not.
    Row(
        modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp))
            .clickable(enabled = !locked, onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(logo), null, Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 20.sp, fontFamily = titleFont())
            // Status line priority: locked beats any progress, then come not started, won and
            // lost. While playing, a count appears only when remaining is above zero.
            Text(
                when {
                    locked -> "Жақында ашылады"
                    progress.state == GameState.NONE -> "Ойнау"
                    progress.state == GameState.WON -> "Шешілді!"
                    progress.state == GameState.LOST -> "Бүгін болмады"
                    progress.remaining > 0 -> "Жалғасуда · ${progress.remaining} мүмкіндік"
                    else -> "Жалғасуда"
                },
                fontSize = 14.sp, color = Color.DarkGray,
            )
        }
        // Only a locked card shows the lock icon at the end of the row.
        if (locked) Image(painterResource(Res.drawable.qulyp), "Құлып", Modifier.size(32.dp))
    }
}
