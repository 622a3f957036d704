package com.pridaro.lothub.data.video

/** One on-device clip waiting to be uploaded. */
data class AttachedVideoClip(
    /** Stable client key for the clip. */
    val clientRef: String,
    /** Local content URI string. */
    val uri: String,
    val contentType: String = "video/mp4",
    val sizeBytes: Long? = null,
    /** Server clip reservation id, once one was obtained. */
    val reservedClipId: String? = null,
    /** True once the clip has been uploaded. */
    val uploaded: Boolean = false,
)
