package kz.syranor.renvotia

import androidx.compose.runtime.DisposableEffectResult

/** Clears the deep link observer when the effect leaves the composition. */
class DeepLinkObserverDisposable : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        DeepLinkMailbox.observe(null)
    }
}
