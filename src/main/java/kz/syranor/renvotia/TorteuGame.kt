/*
 * Runs the daily four-groups word puzzle. On entry it loads the day's puzzle from the CSV, or the
 * built-in fallback, and restores saved progress only if it is for that day and that puzzle. All
 * moves pass through the local `update`, which replaces the state at once and saves the serialized
 * copy in the background. `submitTorteuGuess` is the pure transition that either clears a group or
 * spends a mistake and decides WIN or LOSS. The screen draws cleared (and, after a loss, revealed)
 * groups in their colours. While the game is in progress it shows the word grid and controls;
 * otherwise it shows the result and a share button.
 */
package kz.syranor.renvotia

import android.content.ClipData
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.launch

/** The colour of a group's level, matching [levelEmoji]. */
private fun torteuColor(level: Int): Color = when (level) {
    // Levels 1 to 3 each get their own colour; level 4 and any other value fall to the last
    // branch.
    1 -> Color(0xFFF9DF6D)
    2 -> Color(0xFFA0C35A)
    3 -> Color(0xFFB0C4EF)
    else -> Color(0xFFBA81C5)
}

/** A new game of [puzzle] for today: its sixteen words shuffled. */
private fun newTorteuState(puzzle: TorteuPuzzle) = TorteuSavedState(
    astanaDate, puzzle.puzzleId, TorteuStatus.IN_PROGRESS, TORTEU_MAX_MISTAKES,
    shuffleTorteuWords(puzzle.categories.flatMap { c -> c.items.map { TorteuWord(it, c.level) } }, Random.Default),
    emptyList(), emptyList(),
)

/** Submits the four selected words: a whole group is cleared, else a mistake is spent. */
private fun submitTorteuGuess(s: TorteuSavedState): TorteuSavedState {
    // The levels of the selected words, in grid order; the screen only lets Submit run with
    // exactly four selected.
    val levels = s.words.filter { it.selected }.map { it.level }
    // Every guess is recorded, hit or miss; the share text is built from this history.
    val history = s.history + listOf(levels)
    // Four selected words that share one level make up that whole group: [2,2,2,2] clears level 2,
    // while [2,2,3,2] has two distinct levels and counts as a miss.
    if (levels.distinct().size == 1) {
        val words = s.words.filterNot { it.selected }
        // Clearing the last group empties the grid and wins; otherwise the status is kept.
        val status = if (words.isEmpty()) TorteuStatus.WIN else s.status
        return s.copy(status = status, words = words, clearedLevels = s.clearedLevels + levels[0], history = history)
    }
    // A miss loses once the count reaches zero or below; with 1 left, a miss leaves 0 and sets
    // LOSS.
    val left = s.mistakesRemaining - 1
    return s.copy(status = if (left <= 0) TorteuStatus.LOSS else s.status, mistakesRemaining = left, history = history)
}

/** The Төртеу түгел screen: find the four groups of four among sixteen words. */
@Composable
fun TorteuGame(onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val toast = remember { mutableStateOf<String?>(null) }
    var puzzle by remember { mutableStateOf<TorteuPuzzle?>(null) }
    var state by remember { mutableStateOf<TorteuSavedState?>(null) }
    LaunchedEffect(Unit) {
        // Any null along this chain, such as a failed download, falls back to
        // `TORTEU_FALLBACK_PUZZLE`.
        val p = httpGet(TORTEU_CSV_URL)?.let { selectDailyTorteuPuzzle(parseTorteuCsv(it)) } ?: TORTEU_FALLBACK_PUZZLE
        val saved = deserializeTorteuState(persistLoad(TORTEU_STATE_KEY))
        // Saved progress from another day, or for a puzzle with a different id, is discarded and a
        // freshly shuffled game starts.
        state = saved?.takeIf { it.date == astanaDate && it.puzzleId == p.puzzleId } ?: newTorteuState(p)
        // Nothing below the header draws until both `puzzle` and `state` are set.
        puzzle = p
    }
    // Sets the state synchronously so the screen redraws at once; the save runs in the
    // composition's scope.
    fun update(s: TorteuSavedState) {
        state = s
        scope.launch { persistSave(TORTEU_STATE_KEY, serializeTorteuState(s)) }
    }
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            GameHeader("Төртеу түгел", onExit)
            val p = puzzle
            val s = state
            // Returns from the Column lambda only, so the header still shows while loading.
            if (p == null || s == null) return@Column
            val playing = s.status == TorteuStatus.IN_PROGRESS
            // After a loss, the groups not found are added after the cleared ones in category
            // order: with cleared [3,1] and levels 1..4, the rows show 3, 1, 2, 4.
            val revealed = if (s.status == TorteuStatus.LOSS) p.categories.map { it.level } - s.clearedLevels.toSet() else emptyList()
            for (level in s.clearedLevels + revealed) {
                val c = p.categories.first { it.level == level }
                Column(
                    Modifier.fillMaxWidth().padding(4.dp).background(torteuColor(level), RoundedCornerShape(8.dp)).padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(c.name, fontWeight = FontWeight.Bold)
                    Text(c.items.joinToString(", "), fontSize = 13.sp)
                }
            }
            if (playing) {
                // `withIndex` before chunking keeps each word's position in `s.words`, so a tap
                // toggles the right entry; each chunk of four is one row.
                s.words.withIndex().chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
                        row.forEach { (i, w) ->
                            Box(
                                Modifier.weight(1f).height(60.dp).padding(3.dp)
                                    .background(if (w.selected) Color(0xFF5A594E) else Color(0xFFEFEFE6), RoundedCornerShape(8.dp))
                                    .clickable {
                                        // A selected word can always be deselected; a new one is
                                        // selected only while fewer than four are selected.
                                        if (w.selected || s.words.count { it.selected } < 4)
                                            update(s.copy(words = s.words.mapIndexed { j, x -> if (j == i) x.copy(selected = !x.selected) else x }))
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The word's chunks from `torteuLineChunks` are drawn on separate
                                // lines inside the tile.
                                Text(
                                    torteuLineChunks(w.word).joinToString("\n"), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center, color = if (w.selected) Color.White else Color.Black,
                                )
                            }
                        }
                    }
                }
                Text("Қалған қателер: ${s.mistakesRemaining}", Modifier.padding(6.dp))
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                    val pad = PaddingValues(4.dp)
                    val m = Modifier.weight(1f).padding(2.dp)
                    OutlinedButton({ update(s.copy(words = shuffleTorteuWords(s.words, Random.Default))) }, m, contentPadding = pad) {
                        Text("Араластыру", fontSize = 12.sp)
                    }
                    // Clears every selection without changing the word order.
                    OutlinedButton({ update(s.copy(words = s.words.map { it.copy(selected = false) })) }, m, contentPadding = pad) {
                        Text("Таңдауды алу", fontSize = 12.sp)
                    }
                    // The third argument is `enabled`, so Submit works only with exactly four
                    // words selected.
                    Button({ update(submitTorteuGuess(s)) }, m, s.words.count { it.selected } == 4, contentPadding = pad) {
                        Text("Жіберу", fontSize = 12.sp)
                    }
                }
            } else {
                val win = s.status == TorteuStatus.WIN
                Text(
                    if (win) "Жеңіс! ${perfectionMessage(s.mistakesRemaining)}" else "Қап! Келесі жолы бақ сынап көріңіз.",
                    Modifier.padding(12.dp), fontWeight = FontWeight.Bold,
                )
                // The share text is built from the win flag, the mistakes left and the guess
                // history.
                Button({
                    val body = torteuShareBody(win, s.mistakesRemaining, s.history)
                    // `setClipEntry` is a suspend call, so the copy and the toast that follows it
                    // run in a coroutine.
                    scope.launch {
                        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Төртеу түгел", body)))
                        showResultToast(toast)
                    }
                }) { Text("Бөлісу") }
            }
        }
        // Drawn over the column at the bottom of the screen.
        toast.value?.let { CopiedToast(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)) }
    }
}
