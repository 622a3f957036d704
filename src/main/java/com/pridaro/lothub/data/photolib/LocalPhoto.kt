package com.pridaro.lothub.data.photolib

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A downloaded dealer photo as recorded in the local photo library manifest.
 */
@Serializable
data class LocalPhoto(
    @SerialName("image_id") val imageId: String,
    @SerialName("posting_id") val postingId: Long,
    val position: Int,
    @SerialName("storage_bucket") val storageBucket: String,
    @SerialName("storage_path") val storagePath: String,
    @SerialName("remote_url") val remoteUrl: String,
    val sha256: String? = null,
    @SerialName("local_path") val localPath: String,
    val bytes: Long = 0,
    @SerialName("downloaded_at") val downloadedAt: Long = 0,
)
