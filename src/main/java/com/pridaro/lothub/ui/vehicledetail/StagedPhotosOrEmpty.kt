package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.staged.StagedPhoto

/** The staged photos for this posting, or empty when none are stored. */
private fun VehicleDetailViewModel.stagedPhotosOrEmpty(): List<StagedPhoto> =
    stagedPhotoStore.get(postingId)?.photos ?: emptyList()
