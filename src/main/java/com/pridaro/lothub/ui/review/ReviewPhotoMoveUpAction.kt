/*
 * Calls onMoveUp with the index captured when the action was built.
 */
package com.pridaro.lothub.ui.review

private class ReviewPhotoMoveUpAction(
    private val onMoveUp: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onMoveUp(index)
    }
}
