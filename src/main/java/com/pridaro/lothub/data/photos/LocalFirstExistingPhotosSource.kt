/*
 * Wraps another ExistingPhotosSource and prefers files from the local photo library index. When
 * the delegate returns photos, each one whose imageId matches an indexed entry with an existing
 * file gets that file's URI as its thumbnail. When the delegate reports Unavailable, the photo
 * list is rebuilt from indexed files alone. forVehicle goes through listingPhotos and yields an
 * empty list for any non-Available result.
 */
package com.pridaro.lothub.data.photos

import android.net.Uri
import com.pridaro.lothub.data.photolib.LocalPhoto
import com.pridaro.lothub.data.photolib.PhotoLibraryIndexStore
import java.io.File

class LocalFirstExistingPhotosSource(
    private val delegate: ExistingPhotosSource,
    private val index: PhotoLibraryIndexStore,
) : ExistingPhotosSource {

    override suspend fun forVehicle(postingId: Long): List<VehiclePhoto> =
        (listingPhotos(postingId) as? ListingPhotos.Available)?.photos.orEmpty()

    override suspend fun listingPhotos(postingId: Long): ListingPhotos {
        // associateBy keeps the last indexed photo when two share an imageId.
        val localById = index.photosForCar(postingId).associateBy { it.imageId }

        return when (val raw = delegate.listingPhotos(postingId)) {
            is ListingPhotos.Available -> {
                ListingPhotos.Available(
                    photos = raw.photos.map { photo ->
                        val local = photo.imageId?.let(localById::get)
                            ?.let { File(it.localPath) }
                            ?.takeIf(File::isFile)
                        // local is null when the photo has no imageId, the index has no match, or
                        // the file no longer exists; the photo then passes through unchanged. Only
                        // thumbnailUrl is replaced, and fullUrl keeps the delegate's value.
                        if (local != null) {
                            val uri = Uri.fromFile(local).toString()
                            photo.copy(thumbnailUrl = uri)
                        } else {
                            photo
                        }
                    },
                )
            }
            ListingPhotos.Unavailable -> {
                if (localById.isEmpty()) {
                    ListingPhotos.Unavailable
                } else {
                    // Indexed entries whose files are gone are skipped, and the rest are ordered
                    // by position. With no delegate record, filename is empty and both URLs point
                    // to the local file.
                    val synthesized = localById.values
                        .filter { File(it.localPath).isFile }
                        .sortedBy(LocalPhoto::position)
                        .map { local ->
                            val uri = Uri.fromFile(File(local.localPath)).toString()
                            VehiclePhoto(
                                filename = "",
                                position = local.position,
                                thumbnailUrl = uri,
                                fullUrl = uri,
                                origin = PhotoOrigin.EXISTING,
                                imageId = local.imageId,
                            )
                        }
                    // If every indexed file has vanished from disk, the result is still
                    // Unavailable.
                    if (synthesized.isNotEmpty()) {
                        ListingPhotos.Available(synthesized)
                    } else {
                        ListingPhotos.Unavailable
                    }
                }
            }
            else -> raw
        }
    }
}
