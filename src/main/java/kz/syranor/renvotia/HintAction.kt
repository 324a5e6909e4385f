/*
 * Bundles the hint button's board state into one object that is itself a no-argument function, so
 * the click handler can be passed as a single value. Nothing is computed here: each call hands
 * every field unchanged to onHint. The fields are Compose state holders, lists and a coroutine
 * scope passed by reference, so any write onHint makes goes to the same state the board reads.
 * ladderSize, wordLength and puzzleEpochDay are plain values fixed at construction and do not
 * follow later changes.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// Hint button action: forwards all board state to onHint.
internal class HintAction(
    val hintReady: Animatable<Float, AnimationVector1D>,
    val ladderSize: Int,
    val puzzle: CrossclimbPuzzle,
    val ladderSlotMap: SnapshotStateList<Int>,
    val ladderInputs: SnapshotStateList<String>,
    val hintCount: MutableState<Int>,
    val phase: MutableState<CcPhase>,
    val selectedSlot: MutableState<Int>,
    val strikeRow: MutableState<Int>,
    val strikeKey: MutableState<Int>,
    val ladderFound: SnapshotStateList<Boolean>,
    val wordLength: Int,
    val endSelected: MutableState<EndSlot>,
    val coroutineScope: CoroutineScope,
    val puzzleEpochDay: Long,
    val topInput: MutableState<String>,
    val bottomInput: MutableState<String>,
    val topFound: MutableState<Boolean>,
    val bottomFound: MutableState<Boolean>,
    val elapsedSeconds: MutableState<Int>,
    val shakeRow: MutableState<Int>,
    val shakeKey: MutableState<Int>,
) : () -> Unit {
    /**
     * Being a () -> Unit, an instance can be passed wherever a no-argument click lambda is
     * expected. Each call forwards the current state holders, not snapshots of their values.
     */
    override fun invoke() {
        // Named arguments tie each field to its matching parameter. Several fields share a type,
        // such as the MutableState<Int> fields strikeRow and shakeRow. Passed by position, two of
        // them could be swapped with no compile error.
        onHint(
            hintReady = hintReady,
            ladderSize = ladderSize,
            puzzle = puzzle,
            ladderSlotMap = ladderSlotMap,
            ladderInputs = ladderInputs,
            hintCount = hintCount,
            phase = phase,
            selectedSlot = selectedSlot,
            strikeRow = strikeRow,
            strikeKey = strikeKey,
            ladderFound = ladderFound,
            wordLength = wordLength,
            endSelected = endSelected,
            coroutineScope = coroutineScope,
            puzzleEpochDay = puzzleEpochDay,
            topInput = topInput,
            bottomInput = bottomInput,
            topFound = topFound,
            bottomFound = bottomFound,
            elapsedSeconds = elapsedSeconds,
            shakeRow = shakeRow,
            shakeKey = shakeKey
        )
    }
}
