/*
 * Calls onMoveDown with the index captured when the action was built.
 */
package com.pridaro.lothub.ui.review

private class ReviewPhotoMoveDownAction(
    private val onMoveDown: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onMoveDown(index)
    }
}
