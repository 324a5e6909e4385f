package kz.syranor.renvotia

/** The screens a `renvotia://<name>` link opens. */
enum class DeepLinkTarget { HOME, WORDLE, TORTEU, CROSSCLIMB }

/** Holds the latest deep link until the app takes it and tells the observer of each one; posts come from the main thread. */
object DeepLinkMailbox {
    private var pending: DeepLinkTarget? = null
    private var observer: (() -> Unit)? = null

    /** Queues [uri] when it names a target; anything else is ignored. */
    fun post(uri: String?) {
        pending = DeepLinkTarget.entries.firstOrNull { uri == "renvotia://${it.name.lowercase()}" } ?: return
        observer?.invoke()
    }

    /** Sets the callback run on each post, or clears it with null. */
    fun observe(callback: (() -> Unit)?) {
        observer = callback
    }

    /** Removes and returns the queued link. */
    fun take(): DeepLinkTarget? = pending.also { pending = null }
}
