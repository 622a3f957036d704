/*
 * Moves a float offset by a drag delta at once, without animating.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.dragOffsetBy(
    delta: Float,
    revealPx: Float,
) {
    // The result is clamped to ±revealPx, so value 40, delta 30 and revealPx 60 give 60.
    snapTo((value + delta).coerceIn(-revealPx, revealPx))
}
