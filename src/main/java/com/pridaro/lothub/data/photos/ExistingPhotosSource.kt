package com.pridaro.lothub.data.photos

/**
 * Reads the photos already attached to a posting. [forVehicle] returns the posting's current
 * photos in order. [listingPhotos] turns the outcome of that call into a [ListingPhotos], so
 * "the listing has no photos" ([ListingPhotos.Disabled]) stays distinct from "the lookup failed"
 * ([ListingPhotos.Unavailable]).
 */
interface ExistingPhotosSource {
    /**
     * May throw. listingPhotos turns any exception into Unavailable, and since runCatching also
     * catches CancellationException, a cancelled lookup becomes Unavailable instead of propagating
     * the cancellation.
     */
    suspend fun forVehicle(postingId: Long): List<VehiclePhoto>

    /**
     * Photos with a blank thumbnail URL are dropped. Any remaining photos give
     * [ListingPhotos.Available], none give [ListingPhotos.Disabled], and a [forVehicle] that
     * throws gives [ListingPhotos.Unavailable].
     */
    suspend fun listingPhotos(postingId: Long): ListingPhotos =
        runCatching { forVehicle(postingId) }.fold(
            onSuccess = { photos ->
                val renderable = photos.filter { it.thumbnailUrl.isNotBlank() }
                if (renderable.isNotEmpty()) ListingPhotos.Available(renderable) else ListingPhotos.Disabled
            },
            onFailure = { ListingPhotos.Unavailable },
        )
}
