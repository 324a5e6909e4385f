package kz.syranor.renvotia

/** Берілген белгіні сол күйінде қайтарады. */
fun swipeToRatingFlag(dragLeft: Boolean): Boolean = dragLeft
