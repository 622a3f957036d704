/*
 * Adds each drag movement onto a shared offset that drag start zeroes and drag end reads.
 */
package com.pridaro.lothub.ui.review

import androidx.compose.ui.geometry.Offset

private class ReviewPhotoDragDeltaAction(
    private val dragOffsetState: androidx.compose.runtime.MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(delta: Offset) {
        dragOffsetState.value = dragOffsetState.value + delta
    }
}
