/*
 * Holds a media id and uri; selected defaults to true when omitted.
 */
package com.pridaro.lothub.ui.review

data class ReviewPhoto(
    val mediaId: Long,
    val uri: String,
    val selected: Boolean = true,
)
