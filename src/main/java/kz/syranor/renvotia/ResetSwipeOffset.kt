/*
 * Animates a swipe offset back to zero over 220 ms, suspending until the animation ends or is
 * interrupted.
 */
package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Сырғытуды бастапқы (нөлдік) күйіне баяу оралтыр. */
suspend fun resetSwipeOffset(dragX: Animatable<Float, AnimationVector1D>) {
    dragX.animateTo(0f, tween(220))
}
