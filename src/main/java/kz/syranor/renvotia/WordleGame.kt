/*
 * Runs the daily five-letter guessing game. The composable holds all game state in remembered
 * holders and passes them once to `WordleGameOnKeyHandler`, whose result is the keyboard's
 * `onKey`. On entry a LaunchedEffect restores stats and today's progress and only then sets
 * `loaded`, which `WordleGame.onKey` requires before it accepts keys. An accepted guess is
 * appended, marks the keyboard, reveals its row and updates the status. The game is then saved,
 * and when it ends the stats are updated and the result card opens. The grid is drawn from
 * `submitted` plus the guess being typed. Rows are coloured by `evaluate` up to `revealedRows`,
 * and a refused guess shakes its row through `shakeTrigger`.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Where today's Сөзділ game stands. */
enum class GameStatus { PLAYING, WON, LOST }

/** Сөзділ stats; guessDistribution counts wins by tries. */
data class WordleStats(
    val gamesPlayed: Int = 0,
    val gamesWon: Int = 0,
    val currentStreak: Int = 0,
    val maxStreak: Int = 0,
    val guessDistribution: List<Int> = List(WORDLE_MAX_TRIES) { 0 },
)

/** The key handling of Сөзділ. */
object WordleGame {
    // Order from weakest to strongest; `markKeys` compares states by their index here, and EMPTY
    // ranks lowest so any seen state replaces it.
    private val RANK = listOf(LetterState.EMPTY, LetterState.ABSENT, LetterState.PRESENT, LetterState.CORRECT)

    /** Handles one key: a letter, [KEY_BACKSPACE] or [KEY_ENTER]. */
    fun onKey(
        submitted: SnapshotStateList<String>,
        scope: CoroutineScope,
        target: String,
        loaded: MutableState<Boolean>,
        status: MutableState<GameStatus>,
        currentGuess: MutableState<String>,
        toast: MutableState<String?>,
        shakeRow: MutableState<Int>,
        shakeTrigger: MutableState<Int>,
        ccReleased: MutableState<Boolean>,
        keyStates: SnapshotStateMap<Char, LetterState>,
        revealedRows: MutableState<Int>,
        stats: MutableState<WordleStats>,
        showResultModal: MutableState<Boolean>,
        key: String,
    ) {
        // Keys are ignored until restoring is finished and once the game is won or lost.
        if (!loaded.value || status.value != GameStatus.PLAYING) return
        val guess = currentGuess.value
        // `submitted.size` is the index of the row being typed; incrementing the trigger restarts
        // the shake effect even when the same row is refused twice.
        fun refuse(text: String) {
            shakeRow.value = submitted.size
            shakeTrigger.value++
            flash(scope, toast, text)
        }
        when {
            // On an empty guess `dropLast` returns the empty string, so backspace does nothing.
            key == KEY_BACKSPACE -> currentGuess.value = guess.dropLast(1)
            // Letters beyond the target length are dropped.
            key != KEY_ENTER -> if (guess.length < target.length) currentGuess.value = guess + key
            guess.length < target.length -> refuse("Әріп жеткіліксіз")
            // Tested before the dictionary check, so this word unlocks the other game without
            // counting as a try.
            guess == CROSSCLIMB_SECRET_WORD -> {
                currentGuess.value = ""
                ccReleased.value = true
                flash(scope, toast, "Сөзкөпір бүгін ашық!")
                // The unlock is stored with today's date.
                scope.launch { persistSave(CROSSCLIMB_UNLOCK_KEY, astanaDate) }
            }
            // A full-length word not in `VALID_GUESSES` is refused and uses no try.
            guess !in VALID_GUESSES -> refuse("Сөздікте жоқ сөз")
            else -> {
                submitted.add(guess)
                currentGuess.value = ""
                markKeys(keyStates, guess, target)
                // Reveals the new row's colours in the grid.
                revealedRows.value = submitted.size
                // `toList()` copies the live list, so the saved value does not change with later
                // guesses.
                val saved = WordleSavedState(astanaDate, target, submitted.toList())
                status.value = statusOf(saved)
                val done = status.value != GameStatus.PLAYING
                if (done) {
                    val won = isWordleWin(saved)
                    // A win records the number of tries used, so a win on the third guess calls
                    // `recordWin(3)`.
                    stats.value = stats.value.run { if (won) recordWin(submitted.size) else recordLoss() }
                    showResultModal.value = true
                }
                // Serialized now, so the coroutine writes the stats as they are after this key.
                val newStats = serializeWordleStats(stats.value)
                // The game state is saved after every accepted guess; the stats only when the game
                // has ended.
                scope.launch {
                    persistSave(WORDLE_STATE_KEY, serializeWordleState(saved))
                    if (done) persistSave(WORDLE_STATS_KEY, newStats)
                }
            }
        }
    }

    /** Gives each key of [guess] the best state seen so far (CORRECT > PRESENT > ABSENT). */
    fun markKeys(keyStates: SnapshotStateMap<Char, LetterState>, guess: String, target: String) =
        evaluate(guess, target).forEachIndexed { i, s ->
            if (RANK.indexOf(s) > RANK.indexOf(keyStates[guess[i]] ?: LetterState.EMPTY)) keyStates[guess[i]] = s
        }

    // Win is tested before loss, so a state that meets both counts as WON.
    fun statusOf(s: WordleSavedState) = when {
        isWordleWin(s) -> GameStatus.WON
        isWordleLoss(s) -> GameStatus.LOST
        else -> GameStatus.PLAYING
    }

    // A message stays for 1600 ms.
    private fun flash(scope: CoroutineScope, toast: MutableState<String?>, text: String) {
        toast.value = text
        scope.launch {
            delay(1600)
            // Cleared only if the same text is still shown, so an older timer does not hide a
            // newer message.
            if (toast.value == text) toast.value = null
        }
    }
}

/** The Сөзділ screen. */
@Composable
fun WordleGame(onExit: () -> Unit) {
    // The word follows the Astana epoch day, wrapping around the list; because it is remembered,
    // it stays fixed while the screen stays open past midnight.
    val target = remember { WORDS[(astanaEpochDay % WORDS.size).toInt()] }
    val submitted = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    val loaded = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf(GameStatus.PLAYING) }
    val currentGuess = remember { mutableStateOf("") }
    val toast = remember { mutableStateOf<String?>(null) }
    val shakeRow = remember { mutableStateOf(-1) }
    val shakeTrigger = remember { mutableStateOf(0) }
    val ccReleased = remember { mutableStateOf(false) }
    val keyStates = remember { mutableStateMapOf<Char, LetterState>() }
    val revealedRows = remember { mutableStateOf(0) }
    val stats = remember { mutableStateOf(WordleStats()) }
    val showResultModal = remember { mutableStateOf(false) }
    // Built once, so the handler keeps the same holders that the screen reads.
    val onKey = remember {
        WordleGameOnKeyHandler(
            submitted, scope, target, loaded, status, currentGuess, toast, shakeRow, shakeTrigger,
            ccReleased, keyStates, revealedRows, stats, showResultModal,
        )
    }
    val shake = remember { Animatable(0f) }
    val clipboard = LocalClipboardManager.current

    // Stats are restored first, then today's game.
    LaunchedEffect(Unit) {
        deserializeWordleStats(persistLoad(WORDLE_STATS_KEY))?.let { stats.value = it }
        // Only today's game of today's word restores.
        deserializeWordleState(persistLoad(WORDLE_STATE_KEY))
            ?.takeIf { it.date == astanaDate && it.target == target }
            ?.let { s ->
                s.guesses.forEach { WordleGame.markKeys(keyStates, it, target) }
                // Keys are marked guess by guess before the rows are added, so the keyboard
                // matches the restored grid.
                submitted.addAll(s.guesses)
                revealedRows.value = s.guesses.size
                status.value = WordleGame.statusOf(s)
                // A finished game reopens straight on the result card.
                showResultModal.value = status.value != GameStatus.PLAYING
            }
        // Set even when nothing was restored, so typing is allowed after any load.
        loaded.value = true
    }
    // Runs once with the initial trigger, while `shakeRow` is still -1, so no row moves; each
    // later increment cancels a running shake and plays the offsets 12, -12, 8, -8 and 0 dp at 50
    // ms each.
    LaunchedEffect(shakeTrigger.value) {
        for (x in listOf(12f, -12f, 8f, -8f, 0f)) shake.animateTo(x, tween(50))
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            GameHeader("Сөзділ", onExit)
            Box(Modifier.weight(1f).fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                Column(Modifier.aspectRatio(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (r in 0 until WORDLE_MAX_TRIES) {
                        // A row shows its submitted guess, the guess being typed if it is the next
                        // row, and is blank otherwise.
                        val word = submitted.getOrNull(r) ?: if (r == submitted.size) currentGuess.value else ""
                        // Only revealed rows get states; the others pass null, so their tiles keep
                        // the empty colour.
                        val states = if (r < revealedRows.value) evaluate(word, target) else null
                        Row(
                            Modifier.weight(1f).fillMaxWidth()
                                .offset(x = if (r == shakeRow.value) shake.value.dp else 0.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // One tile per target letter; positions past the word's end show no
                            // letter.
                            for (i in target.indices) Tile(word.getOrNull(i), states?.get(i))
                        }
                    }
                }
            }
            KazakhKeyboard(onKey = onKey, keyStates = keyStates)
        }
        if (showResultModal.value) {
            // Share copies the body with `setText`, then launches the toast.
            ResultModal(status.value == GameStatus.WON, target, stats.value, { showResultModal.value = false }) {
                clipboard.setText(AnnotatedString(wordleShareBody(submitted.toList(), target)))
                scope.launch { showResultToast(toast) }
            }
        }
        toast.value?.let {
            // Placed at the top, below the status bar and the header.
            CopiedToast(it, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp))
        }
    }
}

/** A letter's tile, coloured once its row is submitted. */
@Composable
private fun RowScope.Tile(letter: Char?, st: LetterState?) {
    // Unrevealed tiles use the EMPTY colour and carry no state description.
    Box(
        Modifier.weight(1f).fillMaxHeight().background((st ?: LetterState.EMPTY).color()).semantics {
            // Screen readers hear the state; any state other than CORRECT or PRESENT is read as
            // absent.
            if (st != null) stateDescription = when (st) {
                LetterState.CORRECT -> "орнында"
                LetterState.PRESENT -> "бар"
                else -> "жоқ"
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        // Black letters on empty tiles, white on coloured ones.
        val color = if (st == null) Color.Black else Color.White
        Text(letter?.uppercase() ?: "", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = color)
    }
}

/** The result card: stats, wins by tries, share and the time to the next word. */
@Composable
private fun ResultModal(won: Boolean, target: String, stats: WordleStats, onClose: () -> Unit, onShare: () -> Unit) {
    // A loop re-reads the time left every second; it is cancelled when the card leaves
    // composition.
    val secondsLeft = remember { mutableStateOf(secondsUntilNextAstanaDay()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            secondsLeft.value = secondsUntilNextAstanaDay()
        }
    }
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(20.dp).fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A loss shows the target word instead of the praise.
            Text(if (won) "Жарайсыз!" else target.uppercase(), fontSize = 22.sp, fontFamily = titleFont())
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Integer percentage, 0 before any game: 7 wins of 9 games shows 77.
                val percent = if (stats.gamesPlayed == 0) 0 else stats.gamesWon * 100 / stats.gamesPlayed
                listOf(
                    "Ойналды" to stats.gamesPlayed, "Жеңіс %" to percent,
                    "Қатарынан" to stats.currentStreak, "Ең көп қатар" to stats.maxStreak,
                ).forEach { (label, n) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$n", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(label, fontSize = 11.sp)
                    }
                }
            }
            // At least 1, so the bar height never divides by zero.
            val most = stats.guessDistribution.fold(1, ::maxOf)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                stats.guessDistribution.forEachIndexed { i, n ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("$n", fontSize = 12.sp)
                        // Bars scale to the largest count: with a most of 6, a count of 3 gets 4 +
                        // 20 = 24 dp and a count of 0 gets 4 dp.
                        Box(Modifier.size(16.dp, (4 + 40 * n / most).dp).background(LetterState.ABSENT.color()))
                        Text("${i + 1}", fontSize = 12.sp)
                    }
                }
            }
            val s = secondsLeft.value
            // Hours, minutes and seconds of the time left: 3725 s shows 01:02:05.
            Text("Келесі сөзге дейін: %02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onShare) { Text("Бөлісу") }
                TextButton(onClick = onClose) { Text("Жабу") }
            }
        }
    }
}
