package com.pridaro.lothub.ui.photos

/**
 * The dealer id recorded on this vehicle's staged-photos row, or null when there is no row.
 */
internal suspend fun VehiclePhotosViewModel.loadDealerId(): Long? =
    stagedStore.get(postingId)?.dealerId
