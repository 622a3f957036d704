/*
 * Calls onToggle with the photo's media id rather than its list position.
 */
package com.pridaro.lothub.ui.review

private class ReviewPhotoToggleAction(
    private val onToggle: (Long) -> Unit,
    private val photo: ReviewPhoto,
) : () -> Unit {
    override fun invoke() {
        onToggle(photo.mediaId)
    }
}
