/*
 * Animates the swipe offset to the given target and suspends until the animation finishes or is
 * cancelled.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class KeyRemoveSwipeAnimate(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val target: Float,
) {
    suspend fun run() {
        offsetX.animateTo(target)
    }
}
