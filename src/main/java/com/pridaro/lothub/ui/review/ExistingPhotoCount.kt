package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.photos.ListingPhotos

/**
 * How many existing listing photos the posting already has, or `null` when the photos are
 * unavailable or the lookup fails. `Empty`/`Disabled` → 0.
 */
internal suspend fun SessionReviewViewModel.existingPhotoCount(): Int? =
  runCatching {
    when (val r = existingPhotosSource.listingPhotos(postingId)) {
      is ListingPhotos.Available -> r.photos.size
      ListingPhotos.Empty, ListingPhotos.Disabled -> 0
      // Unavailable yields null, not 0, so callers can tell an unknown count from an empty
      // listing.
      ListingPhotos.Unavailable -> null
    }
  }.getOrNull()
