/*
 * Declares lazily built FontResource accessors for two font files, one .ttf and one .otf, and a
 * collector that stores both under their bare names for Res.allFontResources.
 */
package renvotia.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Private to this file, so it duplicates the drawable prefix; both copies must equal the string
 * Res prepends in readBytes and getUri.
 */
private const val MD: String = "composeResources/renvotia.composeapp.generated.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.font.sf_pro_display_black: FontResource by lazy {
      FontResource("font:sf_pro_display_black", setOf(
        ResourceItem(setOf(), "${MD}font/sf_pro_display_black.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.sf_pro_display_medium: FontResource by lazy {
      FontResource("font:sf_pro_display_medium", setOf(
        ResourceItem(setOf(), "${MD}font/sf_pro_display_medium.otf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("sf_pro_display_black", Res.font.sf_pro_display_black)
  map.put("sf_pro_display_medium", Res.font.sf_pro_display_medium)
}
