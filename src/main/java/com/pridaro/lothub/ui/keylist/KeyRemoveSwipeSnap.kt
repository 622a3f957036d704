package com.pridaro.lothub.ui.keylist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * The offset stays within -revealPx..0, e.g. revealPx 120, value -100, delta -50 gives -120.
 */
internal class KeyRemoveSwipeSnap(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val delta: Float,
    private val revealPx: Float,
) {
    suspend fun run() {
        // Keeps the dragged offset between the fully revealed width and the resting position.
        offsetX.snapTo((offsetX.value + delta).coerceIn(-revealPx, 0f))
    }
}
