/*
 * Carries one posting photo's position, storage bucket and path, optional sha256, and public and
 * thumbnail URLs.
 */
package com.pridaro.lothub.data.photolib

data class CatalogPhoto(
    val imageId: String,
    val postingId: Long,
    val position: Int,
    val storageBucket: String,
    val storagePath: String,
    val sha256: String?,
    val publicUrl: String,
    val thumbnailUrl: String,
)
