/*
 * Animates the offset back to zero, suspending until it settles there.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.settleOffsetAtStart() {
    animateTo(0f)
}
