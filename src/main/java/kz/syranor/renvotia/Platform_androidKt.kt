package kz.syranor.renvotia

/**
 * Creates a new AndroidPlatform on every call.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
