package kz.syranor.renvotia

/** Today's epoch day in Astana (UTC+5), read anew on every access. */
val astanaEpochDay: Long get() = getAstanaEpochDay()

/** Today's Astana date as YYYY-MM-DD, read anew on every access. */
val astanaDate: String get() = getAstanaDate()

/** Every word that Сөзділ accepts as a guess; built on first use. */
val VALID_GUESSES: Set<String> by lazy { WORDS.toSet() }
