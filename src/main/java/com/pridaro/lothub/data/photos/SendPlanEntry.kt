package com.pridaro.lothub.data.photos

/**
 * One slot in the vehicle's photo arrangement to send. Kept slots reference an
 * already joined image by its id, while new slots carry their local URI plus
 * any per-photo state known for them.
 */
sealed interface SendPlanEntry {
    /** Slot index. */
    val position: Int

    /** A photo already joined to the vehicle, referenced by its image id. */
    data class Kept(override val position: Int, val imageId: String) : SendPlanEntry

    /**
     * A photo not yet on the server. [mediaId] is the device MediaStore id, if
     * any. [internalId]/[signedUrl]/[contentKey] are optional state for this
     * local photo.
     */
    data class New(
        override val position: Int,
        val uri: String,
        val mediaId: Long? = null,
        val internalId: String? = null,
        val signedUrl: String? = null,
        val contentKey: String? = null
    ) : SendPlanEntry
}
