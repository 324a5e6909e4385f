package kz.syranor.renvotia

private fun flag(on: Boolean) = if (on) "1" else "0"

/** The flags as `key=value` lines, the form the settings endpoint sends. */
fun serializeSettings(s: AppSettings): String = listOf(
    "sozkopir_enabled=${flag(s.sozkopirEnabled)}",
    "show_forte_label=${flag(s.showForteLabel)}",
    "settings_button_enabled=${flag(s.settingsButtonEnabled)}",
    "leaderboard_enabled=${flag(s.leaderboardEnabled)}",
    "sozkopir_release_date=${s.sozkopirReleaseDate.orEmpty()}",
).joinToString("\n")

/** Reads the flags from `key=value` lines: a missing one keeps its default; none at all (or no text) gives null. */
fun deserializeSettings(text: String?): AppSettings? {
    val f = parseFields(text ?: return null)
    val keys = listOf(
        "sozkopir_enabled", "show_forte_label", "settings_button_enabled", "leaderboard_enabled", "sozkopir_release_date",
    )
    if (keys.none { it in f }) return null
    val d = AppSettings()
    fun on(key: String, default: Boolean) = f[key]?.let { it == "1" } ?: default
    return AppSettings(
        sozkopirEnabled = on(keys[0], d.sozkopirEnabled),
        showForteLabel = on(keys[1], d.showForteLabel),
        settingsButtonEnabled = on(keys[2], d.settingsButtonEnabled),
        sozkopirReleaseDate = f[keys[4]]?.takeIf { it.isNotBlank() },
        leaderboardEnabled = on(keys[3], d.leaderboardEnabled),
    )
}

/** The server's flags, or null when it can't be reached or sends none. */
suspend fun fetchAppSettings(): AppSettings? =
    deserializeSettings(httpGet("https://leaderboard.example/api/v1/settings"))
