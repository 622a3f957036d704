/*
 * Serializable value record pairing a media id with its URI, order and import time.
 */
package com.pridaro.lothub.data.staged

import kotlinx.serialization.Serializable

@Serializable
data class StagedPhoto(
    val mediaId: Long,
    val uri: String,
    val order: Int,
    val importedAt: Long,
)
