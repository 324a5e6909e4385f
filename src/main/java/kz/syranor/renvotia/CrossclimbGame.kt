/*
 * Runs one Сөзкөпір game from loading to the finish panel. A single startup effect either restores
 * today's saved game or builds a fresh one from the downloaded rows. It then copies that game into
 * local state lists and values, and the phase is set last. Key presses, hints and drags only
 * change that state through helpers in CrossclimbLogic. The phase moves from FILL_MIDDLES through
 * REORDER and FILL_ENDS to WON. While the game is unfinished, a ticking effect adds one second and
 * saves every second. When the phase reaches WON, the same effect records the day as played or
 * submits the score.
 */
package kz.syranor.renvotia

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * remember has no keys, so the initial value is used only at first composition and later calls
 * return the same holder.
 */
@Composable
private fun <T> state(value: T): MutableState<T> = remember { mutableStateOf(value) }

/** One word row, a cell per letter. */
@Composable
private fun WordRow(text: String, len: Int, color: Color, height: Dp, tag: String, modifier: Modifier) {
    // Square cells are 6 dp smaller than the row height, so the rows keep a gap between them.
    Row(modifier.fillMaxWidth().height(height).testTag(tag), Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally), Alignment.CenterVertically) {
        repeat(len) { i ->
            Box(Modifier.size(height - 6.dp).background(color, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                // Cells past the typed text stay empty, so a row shows its full word length while
                // the input is shorter.
                Text(text.getOrNull(i)?.uppercase() ?: "", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The Сөзкөпір screen: fill the ladder from its clues, put it in order, then find its two ends. */
@Composable
fun CrossclimbGame(identity: LeaderboardIdentity?, leaderboardEnabled: Boolean, onExit: () -> Unit, onSolved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Until the startup effect sets puzzleState, only the header is drawn.
    val phase = state(CcPhase.LOADING); val puzzleState = state<CrossclimbPuzzle?>(null)
    val epochDay = state(0L); val releaseDate = state<String?>(null)
    val ladderSlotMap = remember { mutableStateListOf<Int>() }
    val ladderInputs = remember { mutableStateListOf<String>() }
    val ladderFound = remember { mutableStateListOf<Boolean>() }
    val topInput = state(""); val bottomInput = state("")
    val topFound = state(false); val bottomFound = state(false)
    val hintCount = state(0); val elapsedSeconds = state(0)
    val selectedSlot = state(0); val endSelected = state(EndSlot.NONE)
    val shakeRow = state(-1); val shakeKey = state(0)
    val strikeRow = state(-1); val strikeKey = state(0)
    val draggedSlot = state<Int?>(null); val dragOffsetY = state(0f)
    val rank = state<RankState>(RankState.Hidden); val copied = state(false)
    val hintReady = remember { Animatable(1f) }
    val shake = remember { Animatable(0f) }
    val clipboard = LocalClipboardManager.current

    // Runs once per entry to the screen, so the state lists are filled a single time.
    LaunchedEffect(Unit) {
        // The release date comes from the cached settings, not a fresh fetch.
        releaseDate.value = deserializeSettings(persistLoad("settings.state"))?.sozkopirReleaseDate
        // A saved game is used only if it is dated today; otherwise a new one is built from the
        // downloaded rows.
        val s = deserializeCrossclimbState(persistLoad(CROSSCLIMB_STATE_KEY))?.takeIf { it.date == astanaDate } ?: run {
            val rows = parseCrossclimbRows(httpGet(CROSSCLIMB_DATA_URL))
            // A released puzzle is picked by today's epoch day. Before release, only a device
            // whose unlock key holds today's date gets a random puzzle, chosen with the played
            // set. All other cases get no row.
            val row = when {
                crossclimbReleased(releaseDate.value) -> selectReleasedPuzzle(rows, astanaEpochDay)
                persistLoad(CROSSCLIMB_UNLOCK_KEY) == astanaDate ->
                    selectTesterPuzzle(rows, deserializePlayedSet(persistLoad(CROSSCLIMB_PLAYED_KEY)), Random)
                else -> null
            }
            // No matching row, or no download, falls back to the built-in puzzle and today's day.
            val p = row?.puzzle ?: fallbackPuzzle()
            val day = row?.epochDay ?: astanaEpochDay
            val n = p.ladder.size
            // A new game starts in FILL_MIDDLES with empty inputs, no rows found, zero hints and
            // zero time. The shown order comes from shuffledLadderOrder, given the day and the
            // ladder size.
            CrossclimbSavedState(
                astanaDate, day, p, CcPhase.FILL_MIDDLES, List(n) { "" }, List(n) { false },
                shuffledLadderOrder(day.toInt(), n), "", "", false, false, 0, 0,
            )
        }
        puzzleState.value = s.puzzle; epochDay.value = s.puzzleEpochDay
        ladderSlotMap.addAll(s.ladderSlotMap); ladderInputs.addAll(s.ladderInputs); ladderFound.addAll(s.ladderFound)
        topInput.value = s.topInput; bottomInput.value = s.bottomInput
        topFound.value = s.topFound; bottomFound.value = s.bottomFound
        hintCount.value = s.hintCount; elapsedSeconds.value = s.elapsedSeconds
        // The first unfound slot is selected, or -1 when every row of a restored game is found.
        selectedSlot.value = s.ladderFound.indexOf(false)
        // A game restored in FILL_ENDS selects the bottom end if the top is already found, and the
        // top end otherwise.
        if (s.phase == CcPhase.FILL_ENDS) endSelected.value = if (s.topFound) EndSlot.BOTTOM else EndSlot.TOP
        // The phase is set after every other value, so effects keyed on it see a complete game.
        phase.value = s.phase
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            GameHeader("Сөзкөпір", onExit)
            // Everything below needs the puzzle; before it loads, the column ends after the
            // header.
            val puzzle = puzzleState.value ?: return@Column
            val n = puzzle.ladder.size
            val len = puzzle.wordLength
            val save = {
                saveNow(scope, epochDay.value, puzzle, ladderInputs, ladderFound, ladderSlotMap, phase, topInput, bottomInput, topFound, bottomFound, hintCount, elapsedSeconds)
            }
            // The timer runs in every phase except WON.
            val running = phase.value != CcPhase.WON
            LaunchedEffect(running) {
                // The loop never ends on its own, so it stops only when running changes and the
                // effect restarts. The lines after it therefore run only in a launch where running
                // is false.
                if (running) while (true) { delay(1000); elapsedSeconds.value++; save() }
                // Before release, the day joins the played set used to pick tester puzzles.
                if (!crossclimbReleased(releaseDate.value)) {
                    persistSave(CROSSCLIMB_PLAYED_KEY, serializePlayedSet(deserializePlayedSet(persistLoad(CROSSCLIMB_PLAYED_KEY)) + epochDay.value))
                } else if (leaderboardEnabled && identity != null) {
                    rank.value = RankState.Loading
                    persistSave("lb.pending", serializePending(PendingScore("sozkopir", epochDay.value, elapsedSeconds.value, hintCount.value)))
                    rank.value = flushPendingScore()?.let { RankState.Known(it.place, it.total) } ?: RankState.Unavailable
                }
            }
            // Each bump of shakeKey plays a short left-right shake that ends at offset 0.
            LaunchedEffect(shakeKey.value) { for (x in listOf(-14f, 14f, -8f, 8f, 0f)) shake.animateTo(x, tween(50)) }
            // The hint's highlight on a moved row clears after 1.5 s.
            LaunchedEffect(strikeKey.value) { delay(1500); strikeRow.value = -1 }
            // The copied toast hides 1.6 s after it appears.
            LaunchedEffect(copied.value) { delay(1600); copied.value = false }

            val onKey: (String) -> Unit = onKey@{ key ->
                val ends = phase.value == CcPhase.FILL_ENDS
                val slot = selectedSlot.value
                val end = endSelected.value
                // In FILL_ENDS, keys go to the selected end's state. In FILL_MIDDLES they go to
                // the selected slot's entry in ladderInputs, marked here by null, and only if that
                // slot is unfound. Otherwise the key is ignored.
                val input = when {
                    ends -> if (end == EndSlot.TOP) topInput else bottomInput
                    phase.value == CcPhase.FILL_MIDDLES && slot in 0 until n && !ladderFound[slot] -> null
                    else -> return@onKey
                }
                val old = input?.value ?: ladderInputs[slot]
                // Backspace drops one letter. Enter, or a row already full, changes nothing; any
                // other key is appended. For example, with len 4, "ТАУ" plus "Ы" gives "ТАУЫ".
                var text = if (key == KEY_BACKSPACE) old.dropLast(1) else if (key == KEY_ENTER || old.length >= len) old else old + key
                // The answer for a slot depends on which ladder word sits there now, and an end's
                // answer depends on whether the ladder is shown reversed.
                val right = text == if (ends) endAnswer(puzzle, ladderSlotMap, end) else slotWord(puzzle, ladderSlotMap, slot)
                // Only a full-length wrong word is rejected. It is cleared, and its row shakes;
                // rows are numbered with slots 0 to n-1, the top end as n and the bottom end as
                // n+1.
                if (text.length == len && !right) {
                    text = ""
                    shakeRow.value = if (!ends) slot else if (end == EndSlot.TOP) n else n + 1
                    shakeKey.value++
                }
                if (input != null) input.value = text else ladderInputs[slot] = text
                // A correct word is marked found and the game saved; anything else stops after
                // storing the text.
                if (!right) return@onKey
                if (ends) markEndFound(end, topFound, bottomFound, endSelected, phase)
                else markRowFound(slot, ladderFound, ladderSlotMap, puzzle, phase, selectedSlot, endSelected)
                save()
            }

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(formatGameTime(elapsedSeconds.value), Modifier.weight(1f))
                // The hint action is built on each recomposition from the current state holders
                // and passed to the button's click.
                val hint = HintAction(
                    hintReady, n, puzzle, ladderSlotMap, ladderInputs, hintCount, phase, selectedSlot, strikeRow, strikeKey,
                    ladderFound, len, endSelected, scope, epochDay.value, topInput, bottomInput, topFound, bottomFound,
                    elapsedSeconds, shakeRow, shakeKey,
                )
                // The hint fades to 35% opacity while it recharges, that is while hintReady is
                // below 1.
                if (running) Text(
                    "Көмек", Modifier.alpha(if (hintReady.value >= 1f) 1f else 0.35f).testTag("cc_hint").clickable(onClick = hint).padding(8.dp),
                    fontWeight = FontWeight.Bold,
                )
            }
            val clue = when (phase.value) {
                // The clue belongs to the ladder word at the selected slot. The text is empty when
                // no slot is selected, since getOrNull on -1 gives null.
                CcPhase.FILL_MIDDLES -> ladderSlotMap.getOrNull(selectedSlot.value)?.let { puzzle.ladder[it].clue } ?: ""
                CcPhase.REORDER -> "Қатарларды сүйреп, ретімен тізіңіз"
                // In FILL_ENDS only the top end's clue is shown.
                CcPhase.FILL_ENDS -> puzzle.topEnd.clue
                else -> "Жарайсыз! Сөзкөпір шешілді 🎉"
            }
            Text(clue, Modifier.fillMaxWidth().padding(16.dp, 6.dp), textAlign = TextAlign.Center)

            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The row height fits the ladder plus two end rows, capped at 48 dp. For example,
                // 300 dp of space with n = 5 gives 300 / 7, about 42.9 dp.
                val pitch = minOf(48.dp, maxHeight / (n + 2))
                val rowHeightPx = with(LocalDensity.current) { pitch.toPx() }
                // One slide animation per slot, rebuilt only if the ladder size changes.
                val slotOffsetAnims = remember(n) { List(n) { Animatable(0f) } }
                val shakeX = { r: Int -> if (shakeRow.value == r) shake.value.roundToInt() else 0 }
                fun color(found: Boolean, selected: Boolean) =
                    (if (found) LetterState.CORRECT else if (selected) LetterState.PRESENT else LetterState.EMPTY).color()
                Column {
                    @Composable
                    fun end(e: EndSlot, text: String, found: Boolean, row: Int) {
                        val open = phase.value == CcPhase.FILL_ENDS
                        // The ends stay grey before FILL_ENDS. The check relies on the declared
                        // order of the CcPhase values.
                        val c = if (phase.value < CcPhase.FILL_ENDS) LetterState.ABSENT.color() else color(found, open && endSelected.value == e)
                        // An end can be selected only in FILL_ENDS and only while it is unfound.
                        WordRow(text, len, c, pitch, "cc_${e.name.lowercase()}", Modifier.clickable(open && !found) { endSelected.value = e }.offset { IntOffset(shakeX(row), 0) })
                    }
                    end(EndSlot.TOP, topInput.value, topFound.value, n)
                    for (slot in 0 until n) {
                        // Rows can be dragged only in REORDER; the drag handler is keyed by slot.
                        val drag = if (phase.value != CcPhase.REORDER) Modifier else Modifier.pointerInput(slot) {
                            with(
                                RowModDragHandler(
                                    slot, draggedSlot, dragOffsetY, ladderFound, ladderSlotMap, puzzle, phase, selectedSlot,
                                    endSelected, scope, epochDay.value, ladderInputs, topInput, bottomInput, topFound,
                                    bottomFound, hintCount, elapsedSeconds, rowHeightPx, n, slotOffsetAnims,
                                ),
                            ) { invoke() }
                        }
                        // Found rows show as correct. The selected row shows as present, but only
                        // in FILL_MIDDLES.
                        val base = color(ladderFound[slot], phase.value == CcPhase.FILL_MIDDLES && selectedSlot.value == slot)
                        // A row just moved by a hint is tinted until strikeRow clears.
                        WordRow(
                            ladderInputs[slot], len, if (strikeRow.value == slot) Color(0xFF85C0F9) else base,
                            pitch, "cc_row:$slot",
                            drag.clickable(enabled = phase.value == CcPhase.FILL_MIDDLES && !ladderFound[slot]) { selectedSlot.value = slot }
                                .offset {
                                    // The dragged row follows the finger's offset. Every other row
                                    // uses its slide animation, which rests at 0.
                                    val y = if (draggedSlot.value == slot) dragOffsetY.value else slotOffsetAnims[slot].value
                                    IntOffset(shakeX(slot), y.roundToInt())
                                },
                        )
                    }
                    // The bottom end shakes as row n+1, matching the numbering in onKey.
                    end(EndSlot.BOTTOM, bottomInput.value, bottomFound.value, n + 1)
                }
            }

            if (running) {
                // No keyboard is shown while rows are reordered.
                if (phase.value != CcPhase.REORDER) KazakhKeyboard(onKey)
            } else Column(Modifier.fillMaxWidth().padding(16.dp), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
                Text("Уақыт: ${formatGameTime(elapsedSeconds.value)}   Көмек: ${hintCount.value}")
                // With no rank requested, for example before release or with no name set, no rank
                // line is shown.
                when (val r = rank.value) {
                    RankState.Hidden -> null
                    RankState.Loading -> "Орын анықталуда…"
                    RankState.Unavailable -> "Орын белгісіз"
                    is RankState.Known -> "Орныңыз: ${r.place} / ${r.total}"
                }?.let { Text(it, fontWeight = FontWeight.Bold) }
                // Copies the share text and shows the toast, which the effect above hides again.
                Button(onClick = {
                    clipboard.setText(AnnotatedString(crossclimbShareBody(elapsedSeconds.value, hintCount.value, crossclimbDayNumber(releaseDate.value))))
                    copied.value = true
                }) { Text("Бөлісу") }
                if (leaderboardEnabled) Button(onClick = onSolved) { Text("Рейтинг") }
            }
        }
        // The toast is drawn over the game at the bottom and uses one shared content lambda.
        AnimatedVisibility(
            copied.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp),
            content = CrossclimbComposables.copiedToast,
        )
    }
}
