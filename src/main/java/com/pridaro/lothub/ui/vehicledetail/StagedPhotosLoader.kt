package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.staged.StagedPhoto

/** Reads the currently staged photos for this vehicle, or an empty list. */
internal class StagedPhotosLoader(
    private val viewModel: VehicleDetailViewModel,
) {
    /**
     * No stored entry for this postingId yields an empty list, never null.
     */
    suspend fun load(): List<StagedPhoto> =
        viewModel.stagedPhotoStore.get(viewModel.postingId)?.photos.orEmpty()
}
