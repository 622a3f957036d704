package com.pridaro.lothub.ui.photos

import com.pridaro.lothub.data.photos.PhotoPlacement

/** Persist the chosen photo placement for this posting. */
private fun VehiclePhotosViewModel.applyPlacement(placement: PhotoPlacement) {
    // Only placement.stored is written to the store, not the placement object itself.
    stagedStore.setPlacement(postingId, placement.stored)
}
