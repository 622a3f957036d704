/*
 * Closed set of listing photo states; only Ready carries data, a first thumbnail URL and a count.
 */
package com.pridaro.lothub.ui.vehicledetail

sealed interface ListingPhotosStatus {
    data object Loading : ListingPhotosStatus
    data object Hidden : ListingPhotosStatus
    data class Ready(val firstThumbnailUrl: String, val count: Int) : ListingPhotosStatus
    data object Empty : ListingPhotosStatus
    data object Error : ListingPhotosStatus
}
