package com.pridaro.lothub.data.media

import android.net.Uri

/** One camera-roll row eligible for purge: its MediaStore id, content [uri] and size on disk. */
data class PurgeCandidate(
    val mediaId: Long,
    val uri: Uri,
    val sizeBytes: Long,
)
