package com.pridaro.lothub.data.photos

/**
 * One image slot belonging to a vehicle.
 */
data class VehiclePhoto(
    val filename: String,
    /** Position in the current arrangement. */
    val position: Int,
    val thumbnailUrl: String,
    val fullUrl: String,
    val origin: PhotoOrigin,
    val photoId: String? = null,
    val imageId: String? = null
) {
    /**
     * The image id if non-blank, then the photo id if non-blank, otherwise the
     * filename.
     */
    val key: String
        get() = imageId?.takeIf { !it.isBlank() }
            ?: photoId?.takeIf { !it.isBlank() }
            ?: filename

    /**
     * True for new photos, for photos with a non-blank image id, or for photos
     * with both a non-blank photo id and a non-blank filename.
     */
    val safelyKeepable: Boolean
        get() = origin == PhotoOrigin.NEW ||
            imageId?.isNotBlank() == true ||
            (photoId?.isNotBlank() == true && filename.isNotBlank())
}
