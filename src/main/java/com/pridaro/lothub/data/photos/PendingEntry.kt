/*
 * Plain value holding a position, optional ids and a content key.
 */
package com.pridaro.lothub.data.photos

data class PendingEntry(
    val position: Int,
    val imageId: String?,
    val internalId: String?,
    val mediaId: Long?,
    val contentKey: String? = null,
)
