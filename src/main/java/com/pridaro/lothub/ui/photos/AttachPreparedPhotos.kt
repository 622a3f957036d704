package com.pridaro.lothub.ui.photos

/**
 * Attaches the fresh photos of a [VehiclePhotosViewModel.Prep] to this vehicle's staged set.
 */
internal suspend fun VehiclePhotosViewModel.attachPreparedPhotos(prep: VehiclePhotosViewModel.Prep): Boolean =
    stagedStore.attach(
        postingId = postingId,
        dealerId = null,
        nowEpochMillis = System.currentTimeMillis(),
        resolvedPairs = prep.fresh,
    )
