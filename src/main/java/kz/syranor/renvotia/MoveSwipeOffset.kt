/*
 * Moves a swipe offset by a drag delta, so the row can slide only leftward, at most maxTravel.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Сырғытудың ағымдағы ауытқуын [delta]-ға қозғал; шектерден аспайды. */
suspend fun moveSwipeOffset(
    dragX: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxTravel: Float
) {
    // Example: value -30 with delta -50 and maxTravel 60 gives -80, clamped to -60; any positive
    // result clamps to 0.
    dragX.snapTo((dragX.value + delta).coerceIn(-maxTravel, 0f))
}
