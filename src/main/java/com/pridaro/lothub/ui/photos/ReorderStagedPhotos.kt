package com.pridaro.lothub.ui.photos

/**
 * Persists the staged photos' display order for this vehicle, keyed by mediaId.
 */
internal suspend fun VehiclePhotosViewModel.reorderStagedPhotos(orderedMediaIds: List<Long>): Boolean =
    stagedStore.reorder(postingId, orderedMediaIds)
