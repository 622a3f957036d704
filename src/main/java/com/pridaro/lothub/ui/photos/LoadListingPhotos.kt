package com.pridaro.lothub.ui.photos

/** Seed the screen with the photos already on the listing. */
private suspend fun VehiclePhotosViewModel.loadListingPhotos() =
    existingPhotosSource.listingPhotos(postingId)
