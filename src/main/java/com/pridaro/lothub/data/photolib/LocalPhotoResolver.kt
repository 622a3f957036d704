package com.pridaro.lothub.data.photolib

import com.pridaro.lothub.data.model.Vehicle
import java.io.File

/**
 * Resolves a [Vehicle]'s cover photo (the lowest position) to a local [File],
 * or null when the cover is marked stale, not indexed, or missing on disk.
 */
class LocalPhotoResolver(
    private val index: PhotoLibraryIndexStore,
    private val staleCovers: StaleCoversStore,
) {

    fun coverFile(vehicle: Vehicle): File? {
        val dealerId = vehicle.dealerId ?: return null
        // Checked first: a stale cover returns null even when it is indexed.
        if (staleCovers.isStale(dealerId, vehicle.postingId)) return null
        val manifest = index.manifest(dealerId) ?: return null
        val photos = manifest.photosForCar(vehicle.postingId) ?: return null
        // Lowest position is the cover; an empty list yields null.
        val cover = photos.minByOrNull { it.position } ?: return null
        val file = File(cover.localPath)
        // A missing file or a directory at the path gives null.
        return file.takeIf { it.isFile }
    }
}
