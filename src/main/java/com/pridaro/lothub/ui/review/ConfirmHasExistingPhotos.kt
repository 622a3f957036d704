package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.photos.ListingPhotos

/**
 * Existing-listing-photos presence for the quality pre-gate's copy choice.
 * One fetch via the [ExistingPhotosSource], classified on the sealed verdict:
 * a fetched non-empty listing counts as "has photos", Empty and Disabled are
 * "no", and Unavailable is "has". A thrown fetch is also treated as "has".
 */
internal suspend fun confirmHasExistingPhotos(vm: SessionReviewViewModel): Boolean {
    val listing = try {
        vm.existingPhotosSource.listingPhotos(vm.postingId)
    } catch (e: Exception) {
        return true
    }
    return when (listing) {
        is ListingPhotos.Available -> listing.photos.isNotEmpty()
        ListingPhotos.Empty, ListingPhotos.Disabled -> false
        // Unknown presence is treated as "has" so the question is asked, never default-destructive.
        ListingPhotos.Unavailable -> true
    }
}
