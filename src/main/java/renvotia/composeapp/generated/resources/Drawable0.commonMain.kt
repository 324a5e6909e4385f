/*
 * Declares one lazily built DrawableResource per image in the drawable folder, each with the id
 * "drawable:<name>" and a single file path under the shared prefix. The collector at the end reads
 * every accessor and stores it under its bare name, which is how Res.allDrawableResources gets
 * filled.
 */
package renvotia.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix must match the one hard-coded in Res.readBytes and Res.getUri. For example,
 * back_arrow resolves to
 * composeResources/renvotia.composeapp.generated.resources/drawable/back_arrow.png.
 */
private const val MD: String = "composeResources/renvotia.composeapp.generated.resources/"

/**
 * Built on first access and then reused; its only ResourceItem has an empty qualifier set, so
 * there is no other variant to select between.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.back_arrow: DrawableResource by lazy {
      DrawableResource("drawable:back_arrow", setOf(
        ResourceItem(setOf(), "${MD}drawable/back_arrow.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.cloverlogo: DrawableResource by lazy {
      DrawableResource("drawable:cloverlogo", setOf(
        ResourceItem(setOf(), "${MD}drawable/cloverlogo.png", -1, -1),
      ))
    }

/**
 * Accessor names use underscores while the file name keeps its hyphen: compose_multiplatform reads
 * drawable/compose-multiplatform.xml under the prefix, so renaming the file means changing both
 * the path and the accessor.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.fonchik: DrawableResource by lazy {
      DrawableResource("drawable:fonchik", setOf(
        ResourceItem(setOf(), "${MD}drawable/fonchik.png", -1, -1),
      ))
    }

/**
 * Like compose_multiplatform this points to an XML file rather than a PNG; only the path differs,
 * and the DrawableResource is built the same way.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.pedestal: DrawableResource by lazy {
      DrawableResource("drawable:pedestal", setOf(
        ResourceItem(setOf(), "${MD}drawable/pedestal.xml", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.poweredbyforte: DrawableResource by lazy {
      DrawableResource("drawable:poweredbyforte", setOf(
        ResourceItem(setOf(), "${MD}drawable/poweredbyforte.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.qulyp: DrawableResource by lazy {
      DrawableResource("drawable:qulyp", setOf(
        ResourceItem(setOf(), "${MD}drawable/qulyp.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sozdillogo: DrawableResource by lazy {
      DrawableResource("drawable:sozdillogo", setOf(
        ResourceItem(setOf(), "${MD}drawable/sozdillogo.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.sozkopirlogo: DrawableResource by lazy {
      DrawableResource("drawable:sozkopirlogo", setOf(
        ResourceItem(setOf(), "${MD}drawable/sozkopirlogo.png", -1, -1),
      ))
    }

/**
 * Keys are the bare names without the drawable: prefix, so "fonchik" maps to the resource whose id
 * is "drawable:fonchik". Each Res.drawable read here forces that lazy value into being; put
 * replaces any entry already under the same key, and all nine keys differ.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("back_arrow", Res.drawable.back_arrow)
  map.put("cloverlogo", Res.drawable.cloverlogo)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("fonchik", Res.drawable.fonchik)
  map.put("pedestal", Res.drawable.pedestal)
  map.put("poweredbyforte", Res.drawable.poweredbyforte)
  map.put("qulyp", Res.drawable.qulyp)
  map.put("sozdillogo", Res.drawable.sozdillogo)
  map.put("sozkopirlogo", Res.drawable.sozkopirlogo)
}
