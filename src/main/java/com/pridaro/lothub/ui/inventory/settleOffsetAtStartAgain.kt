/*
 * Animates the offset back to zero, the same as settleOffsetAtStart, suspending until it finishes.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.settleOffsetAtStartAgain() {
    animateTo(0f)
}
