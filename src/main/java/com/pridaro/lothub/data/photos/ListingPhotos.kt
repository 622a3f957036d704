package com.pridaro.lothub.data.photos

/**
 * The loaded state of a posting's existing photos.
 */
sealed interface ListingPhotos {
    /** The current photos in order. */
    data class Available(val photos: List<VehiclePhoto>) : ListingPhotos

    /** The lookup succeeded and the listing has no photos. */
    data object Disabled : ListingPhotos

    /**
     * listingPhotos reports a successful lookup with no renderable photos as Disabled, not as this
     * state.
     */
    data object Empty : ListingPhotos

    /** The lookup failed. */
    data object Unavailable : ListingPhotos
}
