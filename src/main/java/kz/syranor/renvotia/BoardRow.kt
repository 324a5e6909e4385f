package kz.syranor.renvotia

/** A player row on the leaderboard. */
data class BoardRow(
    val place: Int,
    val username: String,
    val seconds: Int,
    val hints: Int,
    val isMe: Boolean,
)
