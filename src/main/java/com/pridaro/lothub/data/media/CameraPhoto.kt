/*
 * Holds one image's media store id and its content URI string.
 */
package com.pridaro.lothub.data.media

data class CameraPhoto(
    val mediaId: Long,
    val uri: String,
)
