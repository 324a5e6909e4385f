package kz.syranor.renvotia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/**
 * Сырғытып жіберу аяқталған соң нәтижені (рейтинг бетін ашуды немесе орнына қайтаруды) шешеді.
 * Тартылу шекке жетсе — рейтинг бетін ашады, жетпесе — баяу жұғып қатарға қайта оралады.
 */
suspend fun settleSwipe(
    dragX: Animatable<Float, AnimationVector1D>,
    trigger: Float,
    onOpenRating: () -> Unit,
    scope: CoroutineScope
) {
    // Leftward drag is negative here, so reaching -trigger or further opens rating.
    if (dragX.value <= -trigger) {
        // Шекке жетті — сырғытуды санаймыз, рейтинг бетін ашамыз да, ауытқуды бірден нөлге қайтарамыз.
        countSwipe(scope)
        onOpenRating()
        // snapTo jumps without animating, so the row is already back at rest.
        dragX.snapTo(0f)
    } else {
        dragX.animateTo(0f, tween(220, easing = FastOutSlowInEasing))
    }
}
