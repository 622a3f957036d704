package com.pridaro.lothub.data.photolib

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File-layout owner for the local photo library. Files live under
 * `filesDir/photolib/{dealerId}/{postingId}/{imageId}.jpg`. Pure
 * plumbing: no index,
 * no network, no prune targets — callers pass ids in.
 */
class PhotoLibraryStore(context: Context) {

    private val root = File(context.applicationContext.filesDir, ROOT_DIR)

    private fun storeDir(dealerId: Long) = File(root, dealerId.toString())

    private fun carDir(dealerId: Long, postingId: Long) = File(storeDir(dealerId), postingId.toString())

    /**
     * imageId becomes the file name as given, e.g. "abc" gives abc.jpg.
     */
    fun fileFor(dealerId: Long, postingId: Long, imageId: String): File =
        File(carDir(dealerId, postingId), "$imageId.jpg")

    /**
     * Uses isFile, so a directory at that path counts as absent.
     */
    fun exists(dealerId: Long, postingId: Long, imageId: String): Boolean =
        fileFor(dealerId, postingId, imageId).isFile

    /**
     * Atomically (re)write [bytes] as the image's file; returns it. Any throw
     * (IO, interruption, atomic-move failure) removes the scratch `.part` file
     * before being rethrown.
     */
    @Throws(IOException::class)
    fun write(dealerId: Long, postingId: Long, imageId: String, bytes: ByteArray): File {
        // If mkdirs fails, createTempFile throws IOException.
        val dir = carDir(dealerId, postingId).apply { if (!exists()) mkdirs() }
        val dest = File(dir, "$imageId.jpg")
        // The scratch file sits in the destination directory so the move stays on one filesystem
        // and can be atomic.
        val tmp = File.createTempFile("dl_", ".part", dir)
        try {
            tmp.writeBytes(bytes)
            // Same directory ⇒ atomic rename; REPLACE overwrites an existing file.
            Files.move(
                tmp.toPath(),
                dest.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (io: Exception) {
            runCatching { tmp.delete() }
            throw io
        }
        return dest
    }

    /**
     * Failures, including a missing file, are ignored.
     */
    fun delete(dealerId: Long, postingId: Long, imageId: String) {
        runCatching { fileFor(dealerId, postingId, imageId).delete() }
    }

    /** Remove an entire store's tree. True if the directory is gone afterwards. */
    fun purgeStore(dealerId: Long): Boolean =
        runCatching { storeDir(dealerId).deleteRecursively() }.getOrDefault(false)

    private companion object {
        const val ROOT_DIR = "photolib"
    }
}
