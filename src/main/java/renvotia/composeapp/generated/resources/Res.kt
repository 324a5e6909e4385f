/*
 * Root of the generated accessors: the empty nested objects are receivers for the extension
 * properties, and both functions prepend the shared prefix to a relative path.
 */
package renvotia.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@OptIn(InternalResourceApi::class)
internal object Res {
  internal object drawable

  internal object font

  internal object array

  internal object plurals

  internal object string

  /**
   * Suspends while the bytes are read; pass a relative path such as
   * "font/sf_pro_display_black.ttf", never one that already carries the prefix.
   */
  internal suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/renvotia.composeapp.generated.resources/" + path)

  internal fun getUri(path: String): String =
      getResourceUri("composeResources/renvotia.composeapp.generated.resources/" + path)
}
