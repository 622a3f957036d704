/*
 * Animates the swipe offset back to zero, the resting position, and suspends until that animation
 * completes.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class KeyRemoveSwipeReset(
    private val offsetX: Animatable<Float, AnimationVector1D>,
) {
    suspend fun run() {
        offsetX.animateTo(0f)
    }
}
