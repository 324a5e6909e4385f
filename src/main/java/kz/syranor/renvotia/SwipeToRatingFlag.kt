package kz.syranor.renvotia

/** Берілген белгіні сол күйінде қайтарады. */
private fun swipeToRatingFlag(dragLeft: Boolean): Boolean = dragLeft
