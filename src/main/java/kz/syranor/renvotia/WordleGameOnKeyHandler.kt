/*
 * Wraps the shared Wordle game state in a key handler that callers can pass as a plain (String) ->
 * Unit. Each call forwards the key, with every held state object, to WordleGame.onKey, so the
 * handler has no logic of its own. The state objects belong to whoever built the handler, so any
 * changes onKey makes to them are seen by their other holders.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * The target word and scope are fixed at construction, so a new word needs a new handler.
 */
class WordleGameOnKeyHandler(
    private val submitted: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val target: String,
    private val loaded: MutableState<Boolean>,
    private val status: MutableState<GameStatus>,
    private val currentGuess: MutableState<String>,
    private val toast: MutableState<String?>,
    private val shakeRow: MutableState<Int>,
    private val shakeTrigger: MutableState<Int>,
    private val ccReleased: MutableState<Boolean>,
    private val keyStates: SnapshotStateMap<Char, LetterState>,
    private val revealedRows: MutableState<Int>,
    private val stats: MutableState<WordleStats>,
    private val showResultModal: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Arguments are passed by name, so reordering onKey's parameters does not break this call.
     */
    override fun invoke(key: String) {
        WordleGame.onKey(
            submitted = submitted,
            scope = scope,
            target = target,
            loaded = loaded,
            status = status,
            currentGuess = currentGuess,
            toast = toast,
            shakeRow = shakeRow,
            shakeTrigger = shakeTrigger,
            ccReleased = ccReleased,
            keyStates = keyStates,
            revealedRows = revealedRows,
            stats = stats,
            showResultModal = showResultModal,
            key = key
        )
    }
}
