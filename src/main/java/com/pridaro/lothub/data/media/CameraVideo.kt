package com.pridaro.lothub.data.media

/**
 * A phone-camera video read from the shared video MediaStore — a clip the user shot.
 * Carries the stable `mediaId`; [uri] is the handle to the clip.
 *
 * @param sizeBytes source byte size when the camera reports it, else null (not every video row has it).
 */
data class CameraVideo(
    val mediaId: Long,
    val uri: String,
    val contentType: String,
    val sizeBytes: Long?,
    /** `MediaStore.Video.Media.DATE_TAKEN` — capture time, epoch MILLIS. */
    val dateTakenMs: Long = 0L,
    /** `MediaStore.Video.Media.DATE_ADDED` — import time, epoch SECONDS. */
    val dateAddedSec: Long = 0L,
)
