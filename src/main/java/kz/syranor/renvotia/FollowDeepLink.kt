/*
 * Takes a pending deep link, if any, and switches the current screen to match it, gating the
 * crossclimb target.
 */
package kz.syranor.renvotia

import androidx.compose.runtime.MutableState

/** Consume a pending deep link. */
suspend fun followDeepLink(screen: MutableState<Screen>) {
    // With no pending link the screen stays as it is.
    val target = DeepLinkMailbox.take() ?: return

    screen.value = when (target) {
        DeepLinkTarget.HOME -> Screen.HOME
        DeepLinkTarget.WORDLE -> Screen.WORDLE
        DeepLinkTarget.TORTEU -> Screen.TORTEU
        DeepLinkTarget.CROSSCLIMB -> {
            val settings = deserializeSettings(persistLoad("settings.state"))
            val releaseDate = settings?.sozkopirReleaseDate
            val released = crossclimbReleased(releaseDate)
            // Crossclimb opens if it is released or the stored unlock equals astanaDate; otherwise
            // the user lands on home.
            val unlocked = persistLoad(CROSSCLIMB_UNLOCK_KEY) == astanaDate
            if (released || unlocked) Screen.CROSSCLIMB else Screen.HOME
        }
    }
}
