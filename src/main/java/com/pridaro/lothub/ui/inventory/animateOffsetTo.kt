/*
 * Animates a float offset to the target using Animatable's default spec, suspending until done.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.animateOffsetTo(target: Float) {
    animateTo(target)
}
