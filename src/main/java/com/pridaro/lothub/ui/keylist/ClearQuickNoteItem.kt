/*
 * Sets the shared quick-note state to null, so anything reading that MutableState sees no item.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.runtime.MutableState

/** Clears the locally-tracked quick-note item. */
class ClearQuickNoteItem(
    private val quickNoteItem: MutableState<KeyListItemUi?>,
) {
    suspend operator fun invoke(unit: Unit) {
        quickNoteItem.value = null
    }
}
