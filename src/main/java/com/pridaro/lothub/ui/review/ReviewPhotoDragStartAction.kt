/*
 * Starts a photo drag by storing its media id and zeroing the offset, so later deltas count from
 * this drag's start.
 */
package com.pridaro.lothub.ui.review

import androidx.compose.ui.geometry.Offset

private class ReviewPhotoDragStartAction(
    private val photo: ReviewPhoto,
    private val draggingIdState: androidx.compose.runtime.MutableState<Long?>,
    private val dragOffsetState: androidx.compose.runtime.MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        draggingIdState.value = photo.mediaId
        dragOffsetState.value = Offset.Zero
    }
}
