/*
 * Android's getPlatform, returning a new AndroidPlatform on each call.
 */
package kz.syranor.renvotia

fun getPlatform(): Platform = AndroidPlatform()
