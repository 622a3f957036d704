/*
 * Calls onPreview with the index captured when the action was built.
 */
package com.pridaro.lothub.ui.review

private class ReviewPhotoPreviewAction(
    private val onPreview: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPreview(index)
    }
}
