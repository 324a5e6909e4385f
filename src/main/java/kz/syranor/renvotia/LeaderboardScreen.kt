/*
 * Shows a day's leaderboard: the top three on a pedestal image, the remaining rows below, the
 * player's own place and a refresh button. leaderboardScreenLoad fetches the board through
 * apiBoard and writes the result into state holders owned by LeaderboardScreen. The screen then
 * chooses between spinner, error and board from those holders. A first load or retry sets loading,
 * which hides the board, while a refresh sets refreshing, which only disables the refresh button.
 */
package kz.syranor.renvotia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import renvotia.composeapp.generated.resources.Res
import renvotia.composeapp.generated.resources.pedestal

/** Loads the board of [day] for [identity]: [refresh] marks a refresh of a shown board, else a first load. */
suspend fun leaderboardScreenLoad(
    identity: LeaderboardIdentity,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    day: MutableState<Long>,
    board: MutableState<Board>,
    refreshing: MutableState<Boolean>,
    refresh: Boolean,
) {
    // Only one of the two flags is raised, so a refresh keeps the current board visible instead of
    // showing the spinner.
    if (refresh) refreshing.value = true else loading.value = true
    // The day is only read here. An Ok result replaces the board and clears the error; Fail and
    // Offline both set failed and leave the previous board in state.
    when (val r = apiBoard(day.value, identity.userId)) {
        is ApiResult.Ok -> {
            board.value = r.value
            failed.value = false
        }
        else -> failed.value = true
    }
    // Both flags are cleared whichever one was raised. A failed refresh therefore switches the
    // screen to the error view, because failed is checked before the board.
    loading.value = false
    refreshing.value = false
}

/** One ranked player; mine is bold, tinted and tagged "(сіз)". */
@Composable
private fun RankLine(r: BoardRow, sep: String, modifier: Modifier = Modifier) {
    // With sep "\n", the time and hints go on a second line and the text is centred for the
    // pedestal; other separators keep one line with default alignment.
    Text(
        "${r.place}. ${r.username}${if (r.isMe) " (сіз)" else ""}$sep${formatGameTime(r.seconds)} · ${r.hints} көмек",
        modifier = modifier.background(if (r.isMe) Color(0xFFDDF3D8) else Color.Transparent).padding(8.dp),
        color = if (r.isMe) Color(0xFF1B5E20) else Color.Black,
        fontWeight = if (r.isMe) FontWeight.Bold else null,
        textAlign = if (sep == "\n") TextAlign.Center else null,
    )
}

/** The day's ranking; without an identity the board is asked for with uid "" and has no row of mine. */
@Composable
fun LeaderboardScreen(identity: LeaderboardIdentity?, day: Long, onExit: () -> Unit) {
    // Without an identity, an empty uid is used, so no row is marked as mine.
    val me = identity ?: LeaderboardIdentity("", "", "")
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // remember(day) starts a fresh holder whenever a different day is passed in.
    val dayState = remember(day) { mutableStateOf(day) }
    // The screen starts with an empty board and loading true, so the spinner shows until the first
    // load ends.
    val board = remember { mutableStateOf(Board(day, 0, null, emptyList())) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Retry and refresh run in the composition's scope and are cancelled if the screen leaves.
    val reload = { refresh: Boolean ->
        scope.launch { leaderboardScreenLoad(me, loading, failed, dayState, board, refreshing, refresh) }
    }
    // The effect restarts whenever me or day changes.
    LaunchedEffect(me, day) { loadLeaderboard(me, loading, failed, dayState, board, refreshing) }
    Column(Modifier.fillMaxSize().background(Color.White), horizontalAlignment = Alignment.CenterHorizontally) {
        GameHeader("Рейтинг", onExit)
        // The checks run in order: loading shows the spinner, failed shows the error and retry
        // button, and anything else shows the board.
        when {
            loading.value -> CircularProgressIndicator(Modifier.padding(32.dp))
            failed.value -> {
                Text("Рейтинг жүктелмеді", Modifier.padding(32.dp))
                Button(onClick = { reload(false) }) { Text("Қайталау") }
            }
            else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                val rows = board.value.items.filterIsInstance<BoardItem.Row>().map { it.row }
                Box(Modifier.fillMaxWidth().height(180.dp)) {
                    Image(painterResource(Res.drawable.pedestal), null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
                    Row {
                        // The pedestal columns run 2, 1, 3 with top paddings of 30, 0 and 50 dp,
                        // so first place sits in the middle and highest. A place with no row
                        // leaves its column empty, and when two rows share a place only the first
                        // is shown.
                        for ((place, top) in listOf(2 to 30, 1 to 0, 3 to 50)) Box(Modifier.weight(1f).padding(top = top.dp)) {
                            rows.firstOrNull { it.place == place }?.let { RankLine(it, "\n", Modifier.fillMaxWidth()) }
                        }
                    }
                }
                // The list skips places 1 to 3, which are already on the pedestal, and draws a
                // centred ellipsis for each gap.
                for (item in board.value.items) when (item) {
                    BoardItem.Gap -> Text("…", Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                    is BoardItem.Row -> if (item.row.place > 3) RankLine(item.row, "   ", Modifier.fillMaxWidth())
                }
                // The place line appears only when the reply carried a place for this player.
                board.value.myPlace?.let { Text("Сіздің орныңыз: $it / ${board.value.total}", Modifier.padding(12.dp)) }
                // The button stays disabled while a refresh runs, so refreshes do not overlap.
                Button(onClick = { reload(true) }, enabled = !refreshing.value) { Text("Жаңарту") }
            }
        }
    }
}
