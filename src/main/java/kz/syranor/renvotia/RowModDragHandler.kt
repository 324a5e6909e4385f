/*
 * Turns vertical drags on one ladder row into slot moves by implementing PointerInputEventHandler,
 * so an instance can be handed to a pointer input modifier. At drag start, this row's slotIdx is
 * marked as dragged with a zero offset. Each move passes its y delta, together with the shared
 * slot map, inputs, found flags, selection and slot animations, to applyDragDelta. Both end and
 * cancel clear draggedSlot and dragOffsetY. Only an end runs the order check and the save. A
 * cancelled drag leaves ladderSlotMap as the last move left it, unchecked and unsaved.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// Drag handling for one ladder row: tracks the dragged slot and, once the drag ends,
// checks the ladder order and saves the game state.
internal class RowModDragHandler(
    val slotIdx: Int,
    val draggedSlot: MutableState<Int?>,
    val dragOffsetY: MutableState<Float>,
    val ladderFound: SnapshotStateList<Boolean>,
    val ladderSlotMap: SnapshotStateList<Int>,
    val puzzle: CrossclimbPuzzle,
    val phase: MutableState<CcPhase>,
    val selectedSlot: MutableState<Int>,
    val endSelected: MutableState<EndSlot>,
    val coroutineScope: CoroutineScope,
    val puzzleEpochDay: Long,
    val ladderInputs: SnapshotStateList<String>,
    val topInput: MutableState<String>,
    val bottomInput: MutableState<String>,
    val topFound: MutableState<Boolean>,
    val bottomFound: MutableState<Boolean>,
    val hintCount: MutableState<Int>,
    val elapsedSeconds: MutableState<Int>,
    val rowHeightPx: Float,
    val ladderSize: Int,
    val slotOffsetAnims: List<Animatable<Float, AnimationVector1D>>,
) : PointerInputEventHandler {
    /**
     * detectDragGestures waits for gestures in a loop, so one invocation serves every drag on this
     * row until the pointer input scope is cancelled. rowHeightPx and ladderSize are the values
     * captured when this handler was built.
     */
    override suspend fun PointerInputScope.invoke() {
        // In onDragEnd, checkReorderComplete runs before saveNow, so the phase and found flags
        // that get saved already include anything the check sets. Reversing the two calls would
        // save the state from before the check.
        detectDragGestures(
            onDragStart = { _ ->
                draggedSlot.value = slotIdx
                dragOffsetY.value = 0f
            },
            onDragEnd = {
                draggedSlot.value = null
                dragOffsetY.value = 0f
                checkReorderComplete(
                    ladderFound = ladderFound,
                    ladderSlotMap = ladderSlotMap,
                    puzzle = puzzle,
                    phase = phase,
                    selectedSlot = selectedSlot,
                    endSelected = endSelected
                )
                saveNow(
                    scope = coroutineScope,
                    epochDay = puzzleEpochDay,
                    puzzle = puzzle,
                    ladderInputs = ladderInputs,
                    ladderFound = ladderFound,
                    ladderSlotMap = ladderSlotMap,
                    phase = phase,
                    topInput = topInput,
                    bottomInput = bottomInput,
                    topFound = topFound,
                    bottomFound = bottomFound,
                    hintCount = hintCount,
                    elapsedSeconds = elapsedSeconds
                )
            },
            onDragCancel = {
                draggedSlot.value = null
                dragOffsetY.value = 0f
            }
        ) { change, offset ->
            change.consume()
            // change.consume() marks the pointer event as used, so other gesture handlers that
            // check for consumed changes leave it alone. offset is the change since the previous
            // drag event, not the total since the drag began. For example, moves of 5 px and then
            // 3 px arrive as 5 and 3.
            applyDragDelta(
                deltaY = offset.y,
                rowHeightPx = rowHeightPx,
                ladderSize = ladderSize,
                coroutineScope = coroutineScope,
                draggedSlot = draggedSlot,
                dragOffsetY = dragOffsetY,
                ladderSlotMap = ladderSlotMap,
                ladderInputs = ladderInputs,
                ladderFound = ladderFound,
                selectedSlot = selectedSlot,
                slotOffsetAnims = slotOffsetAnims
            )
        }
    }
}
