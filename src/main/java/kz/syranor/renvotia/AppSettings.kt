package kz.syranor.renvotia

/** Feature flags. */
data class AppSettings(
    val sozkopirEnabled: Boolean = true,
    val showForteLabel: Boolean = true,
    val settingsButtonEnabled: Boolean = false,
    val sozkopirReleaseDate: String? = null,
    val leaderboardEnabled: Boolean = false,
)
