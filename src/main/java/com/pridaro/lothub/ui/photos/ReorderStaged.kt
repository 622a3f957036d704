package com.pridaro.lothub.ui.photos

/**
 * Reorder the staged items per [orderedMediaIds] and persist.
 * Returns whether the store accepted the new order.
 */
private fun VehiclePhotosViewModel.reorderStaged(orderedMediaIds: List<Long>) =
    stagedStore.reorder(postingId, orderedMediaIds)
