/*
 * Records each photo's laid-out rectangle in a shared map keyed by media id, which the drag-end
 * action reads to pick drop targets.
 */
package com.pridaro.lothub.ui.review

private class ReviewPhotoBoundsCallback(
    private val bounds: androidx.compose.runtime.MutableState<Map<Long, androidx.compose.ui.geometry.Rect>>,
    private val photo: ReviewPhoto,
) : (androidx.compose.ui.geometry.Rect) -> Unit {
    override fun invoke(rect: androidx.compose.ui.geometry.Rect) {
        // A fresh map is assigned instead of mutating in place, so the state sees a new value; a
        // repeated id replaces its older rect.
        bounds.value = bounds.value
            .toMutableMap()
            .apply { put(photo.mediaId, rect) }
    }
}
