package com.pridaro.lothub.ui.keylist

/** Removes a single key-list item from the list. */
class RemoveKeyListItem(
    private val viewModel: KeyListViewModel,
    private val item: KeyListItemUi,
) {
    /**
     * Uses the id and postingId of the item given at construction.
     */
    operator fun invoke() {
        viewModel.onRemoveItem(item.id, item.postingId)
    }
}
