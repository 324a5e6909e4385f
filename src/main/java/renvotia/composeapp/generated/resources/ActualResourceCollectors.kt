/*
 * Exposes name-keyed maps of the generated resources, each built once on first read through a lazy
 * delegate; the drawable and font maps are filled by collector functions that read, and so create,
 * every accessor.
 */
package renvotia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      map
}

/**
 * No string resources are registered, so this map is empty, as are the array and plural maps
 * below.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
      mutableMapOf<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      mutableMapOf<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      mutableMapOf<String, PluralStringResource>()
}

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectCommonMainFont0Resources(map)
      map
}
