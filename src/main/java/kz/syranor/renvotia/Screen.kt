package kz.syranor.renvotia

/** The app's screens; HOME is the one that Back returns to. */
enum class Screen { HOME, WORDLE, TORTEU, CROSSCLIMB, LEADERBOARD, SETTINGS }
