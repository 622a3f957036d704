package com.pridaro.lothub.data.video

import kotlinx.serialization.Serializable

/**
 * A video clip staged for a composition. [uploaded] / [failed] / [failureReason]
 * track the upload state of the clip.
 */
@Serializable
data class StagedVideoClip(
    val clientRef: String,
    val filePath: String,
    val contentType: String = "video/mp4",
    val sizeBytes: Long? = null,
    val order: Int,
    val importedAt: Long,
    val sourceMediaId: Long? = null,
    val reservedClipId: String? = null,
    val uploaded: Boolean = false,
    val failed: Boolean = false,
    val failureReason: String? = null,
)
