/*
 * Holds the game rules for Сөзкөпір as plain functions over the screen's state holders, so the
 * composable and its handlers share one set of transitions. A shown slot indexes three parallel
 * lists: the ladder index it shows, the typed text and whether it is found. Any reorder must swap
 * all three together. Finding rows leads to REORDER, and an ordered ladder leads to FILL_ENDS.
 * Finding both ends leads to WON. saveNow copies the state and writes it in the background after
 * each change.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A saved game; inputs and found marks are per shown slot, ladderSlotMap maps slot → ladder index. */
data class CrossclimbSavedState(
    val date: String, val puzzleEpochDay: Long, val puzzle: CrossclimbPuzzle, val phase: CcPhase,
    val ladderInputs: List<String>, val ladderFound: List<Boolean>, val ladderSlotMap: List<Int>,
    val topInput: String, val bottomInput: String, val topFound: Boolean, val bottomFound: Boolean,
    val hintCount: Int, val elapsedSeconds: Int,
)

/** The end row that takes the typed letters in FILL_ENDS. */
enum class EndSlot { NONE, TOP, BOTTOM }

/**
 * Looks up the ladder word that the given shown slot currently holds.
 */
internal fun slotWord(puzzle: CrossclimbPuzzle, slotMap: List<Int>, slot: Int) = puzzle.ladder[slotMap[slot]].word

/** The end word beside the top or bottom row; a reversed ladder takes the ends reversed. */
internal fun endAnswer(puzzle: CrossclimbPuzzle, slotMap: List<Int>, end: EndSlot) =
    if ((slotMap[0] == 0) == (end == EndSlot.TOP)) puzzle.topEnd.word else puzzle.bottomEnd.word

/**
 * this[b] is read first; also then writes the old this[a] into b, and the read value goes into a.
 */
private fun <T> MutableList<T>.swap(a: Int, b: Int) { this[a] = this[b].also { this[b] = this[a] } }

/**
 * Swapping only one of the lists would pair a slot's input and found mark with the wrong word.
 */
private fun swapSlots(a: Int, b: Int, slotMap: MutableList<Int>, inputs: MutableList<String>, found: MutableList<Boolean>) {
    slotMap.swap(a, b); inputs.swap(a, b); found.swap(a, b)
}

/** Marks a slot found; with none left, REORDER starts. */
internal fun markRowFound(
    slot: Int, ladderFound: SnapshotStateList<Boolean>, ladderSlotMap: List<Int>, puzzle: CrossclimbPuzzle,
    phase: MutableState<CcPhase>, selectedSlot: MutableState<Int>, endSelected: MutableState<EndSlot>,
) {
    ladderFound[slot] = true
    // indexOf gives -1 once every slot is found, so the selection then clears.
    selectedSlot.value = ladderFound.indexOf(false)
    if (selectedSlot.value >= 0) return
    phase.value = CcPhase.REORDER
    // The shuffled order may already form a valid chain, so REORDER can end at once.
    checkReorderComplete(ladderFound, ladderSlotMap, puzzle, phase, selectedSlot, endSelected)
}

/** Marks an end found; with both found, the game is won. */
internal fun markEndFound(
    end: EndSlot, topFound: MutableState<Boolean>, bottomFound: MutableState<Boolean>,
    endSelected: MutableState<EndSlot>, phase: MutableState<CcPhase>,
) {
    (if (end == EndSlot.TOP) topFound else bottomFound).value = true
    // The top end is selected first, then the bottom one, and NONE once both are found.
    endSelected.value = if (!topFound.value) EndSlot.TOP else if (!bottomFound.value) EndSlot.BOTTOM else EndSlot.NONE
    if (endSelected.value == EndSlot.NONE) phase.value = CcPhase.WON
}

/** REORDER ends when all shown neighbours differ by one letter, in either direction. */
fun checkReorderComplete(
    ladderFound: List<Boolean>, ladderSlotMap: List<Int>, puzzle: CrossclimbPuzzle,
    phase: MutableState<CcPhase>, selectedSlot: MutableState<Int>, endSelected: MutableState<EndSlot>,
) {
    if (phase.value != CcPhase.REORDER || !ladderFound.all { it }) return
    // Every shown neighbour pair must differ by one letter, so either direction of the chain
    // passes.
    if ((1 until ladderSlotMap.size).any { !differsByOne(slotWord(puzzle, ladderSlotMap, it - 1), slotWord(puzzle, ladderSlotMap, it)) }) return
    phase.value = CcPhase.FILL_ENDS
    // No middle row is selected in FILL_ENDS, and the top end takes input first.
    selectedSlot.value = -1
    endSelected.value = EndSlot.TOP
}

/** Saves the game as it stands, dated today. */
fun saveNow(
    scope: CoroutineScope, epochDay: Long, puzzle: CrossclimbPuzzle, ladderInputs: List<String>,
    ladderFound: List<Boolean>, ladderSlotMap: List<Int>, phase: MutableState<CcPhase>,
    topInput: MutableState<String>, bottomInput: MutableState<String>, topFound: MutableState<Boolean>,
    bottomFound: MutableState<Boolean>, hintCount: MutableState<Int>, elapsedSeconds: MutableState<Int>,
) {
    // The lists are copied, so later edits do not reach the state that the launched save writes.
    val s = CrossclimbSavedState(
        astanaDate, epochDay, puzzle, phase.value, ladderInputs.toList(), ladderFound.toList(), ladderSlotMap.toList(),
        topInput.value, bottomInput.value, topFound.value, bottomFound.value, hintCount.value, elapsedSeconds.value,
    )
    // The write runs in the given scope, so the caller does not wait for it.
    scope.launch { persistSave(CROSSCLIMB_STATE_KEY, serializeCrossclimbState(s)) }
}

/** Moves the dragged row; past half a row it swaps with its neighbour, which slides into the freed slot. */
fun applyDragDelta(
    deltaY: Float, rowHeightPx: Float, ladderSize: Int, coroutineScope: CoroutineScope,
    draggedSlot: MutableState<Int?>, dragOffsetY: MutableState<Float>, ladderSlotMap: SnapshotStateList<Int>,
    ladderInputs: SnapshotStateList<String>, ladderFound: SnapshotStateList<Boolean>,
    selectedSlot: MutableState<Int>, slotOffsetAnims: List<Animatable<Float, AnimationVector1D>>,
) {
    dragOffsetY.value += deltaY
    while (true) {
        val from = draggedSlot.value ?: return
        // A row swaps once the drag passes half a row. The loop lets one large delta cross several
        // rows.
        val dir = if (dragOffsetY.value > rowHeightPx / 2) 1 else if (dragOffsetY.value < -rowHeightPx / 2) -1 else return
        // At the first or last slot the drag stops swapping, but the offset keeps growing.
        if (from + dir !in 0 until ladderSize) return
        swapSlots(from, from + dir, ladderSlotMap, ladderInputs, ladderFound)
        draggedSlot.value = from + dir
        selectedSlot.value = from + dir
        // The offset is rebased on the new slot. For example, with 40 px rows an offset of 50
        // moves down one slot and leaves 10.
        dragOffsetY.value -= dir * rowHeightPx
        // The neighbour now sits in the old slot. It is set back to where it was and then slides
        // to 0.
        val anim = slotOffsetAnims[from]
        coroutineScope.launch { anim.snapTo(dir * rowHeightPx); anim.animateTo(0f) }
    }
}

/** Gives the selected row's or end's word, or puts one row in place; the hint then recharges for 5 s. */
fun onHint(
    hintReady: Animatable<Float, AnimationVector1D>, ladderSize: Int, puzzle: CrossclimbPuzzle,
    ladderSlotMap: SnapshotStateList<Int>, ladderInputs: SnapshotStateList<String>, hintCount: MutableState<Int>,
    phase: MutableState<CcPhase>, selectedSlot: MutableState<Int>, strikeRow: MutableState<Int>,
    strikeKey: MutableState<Int>, ladderFound: SnapshotStateList<Boolean>, wordLength: Int,
    endSelected: MutableState<EndSlot>, coroutineScope: CoroutineScope, puzzleEpochDay: Long,
    topInput: MutableState<String>, bottomInput: MutableState<String>, topFound: MutableState<Boolean>,
    bottomFound: MutableState<Boolean>, elapsedSeconds: MutableState<Int>, shakeRow: MutableState<Int>,
    shakeKey: MutableState<Int>,
) {
    // Taps are ignored while the 5 s recharge runs.
    if (hintReady.value < 1f) return
    when (phase.value) {
        CcPhase.FILL_MIDDLES -> {
            // The selected slot is used if it is valid and unfound; otherwise the first unfound
            // slot gets the word.
            val slot = selectedSlot.value.takeIf { it in 0 until ladderSize && !ladderFound[it] } ?: ladderFound.indexOf(false)
            ladderInputs[slot] = slotWord(puzzle, ladderSlotMap, slot)
            markRowFound(slot, ladderFound, ladderSlotMap, puzzle, phase, selectedSlot, endSelected)
        }
        CcPhase.REORDER -> {
            // Aim at the ladder order, or its reverse when the last word stands above the first.
            val target = { s: Int -> if (ladderSlotMap.indexOf(0) < ladderSlotMap.indexOf(ladderSize - 1)) s else ladderSize - 1 - s }
            val slot = (0 until ladderSize).first { ladderSlotMap[it] != target(it) }
            // The first wrong slot gets the index it needs. For example, map [2, 0, 1] is
            // reversed, so slot 1 takes index 1 and the map becomes [2, 1, 0].
            swapSlots(slot, ladderSlotMap.indexOf(target(slot)), ladderSlotMap, ladderInputs, ladderFound)
            // The strike highlight marks the slot just corrected, and the screen clears it later.
            strikeRow.value = slot
            strikeKey.value++
            checkReorderComplete(ladderFound, ladderSlotMap, puzzle, phase, selectedSlot, endSelected)
        }
        CcPhase.FILL_ENDS -> {
            val end = endSelected.value
            (if (end == EndSlot.TOP) topInput else bottomInput).value = endAnswer(puzzle, ladderSlotMap, end)
            markEndFound(end, topFound, bottomFound, endSelected, phase)
        }
        else -> return
    }
    // A hint is counted only when one of the three phases above used it.
    hintCount.value++
    coroutineScope.launch { hintReady.snapTo(0f); hintReady.animateTo(1f, tween(5000, easing = LinearEasing)) }
    // Saved after the hint, so the count and the revealed word persist.
    saveNow(
        coroutineScope, puzzleEpochDay, puzzle, ladderInputs, ladderFound, ladderSlotMap, phase,
        topInput, bottomInput, topFound, bottomFound, hintCount, elapsedSeconds,
    )
}
