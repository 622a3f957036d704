/*
 * Finishes a photo drag by moving the dragged photo's recorded center by the accumulated offset.
 * It then picks the photo whose recorded center is nearest and calls onMove if that is a different
 * photo. Finally it clears the shared drag state.
 */
package com.pridaro.lothub.ui.review

import androidx.compose.ui.geometry.Offset

private class ReviewPhotoDragEndAction(
    private val photos: List<ReviewPhoto>,
    private val bounds: androidx.compose.runtime.MutableState<Map<Long, androidx.compose.ui.geometry.Rect>>,
    private val onMove: (Int, Int) -> Unit,
    private val draggingIdState: androidx.compose.runtime.MutableState<Long?>,
    private val dragOffsetState: androidx.compose.runtime.MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        val draggedId = draggingIdState.value
        if (draggedId != null) {
            val fromIndex = photos.indexOfFirst { it.mediaId == draggedId }
            val center = bounds.value[draggedId]?.center
            // If the photo has left the list or has no recorded bounds, nothing moves, but the
            // state is still reset below.
            if (fromIndex >= 0 && center != null) {
                // For example, a center at (50, 50) dragged by (120, 0) lands at (170, 50).
                val draggedCenter = center + dragOffsetState.value
                // Drop onto the photo whose laid-out center is nearest to the dragged center.
                val targetId = bounds.value
                    .minByOrNull { (_, rect) -> (rect.center - draggedCenter).getDistanceSquared() }
                    ?.key
                // A target id no longer in photos gives -1 and is skipped.
                val targetIndex = targetId
                    ?.let { id -> photos.indexOfFirst { it.mediaId == id } }
                    ?: fromIndex
                if (targetIndex >= 0 && targetIndex != fromIndex) {
                    onMove(fromIndex, targetIndex)
                }
            }
        }
        // The reset runs on every path, so a stale id or offset never carries into the next drag.
        draggingIdState.value = null
        dragOffsetState.value = Offset.Zero
    }
}
