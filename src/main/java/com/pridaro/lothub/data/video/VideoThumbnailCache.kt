package com.pridaro.lothub.data.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * First-frame video thumbnails. Frames are decoded lazily off the main thread,
 * scaled down, and memoized in an LRU.
 */
object VideoThumbnailCache {
    // ~1/16 of max heap in KB, clamped to 2048..12288.
    private val maxKb: Int = (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt().coerceIn(2048, 12_288)

    private val cache = object : LruCache<String, Bitmap>(maxKb) {
        // Capacity and sizeOf are both in KB; a 200x200 ARGB_8888 frame costs 160000 / 1024 = 156
        // units.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /** Cache key for a clip's thumbnail: `"$clientRef|$filePath"`. */
    fun keyOf(clientRef: String, filePath: String): String = "$clientRef|$filePath"

    fun peek(key: String): Bitmap? = synchronized(cache) { cache[key] }

    /** Returns the bitmap or null if the file is unreadable / not a video. */
    suspend fun get(
        context: Context,
        clientRef: String,
        filePath: String,
        targetPx: Int = 200,
    ): Bitmap? {
        val key = keyOf(clientRef, filePath)
        peek(key)?.let { return it }
        val bmp = withContext(Dispatchers.IO) { decodeFirstFrame(context, filePath, targetPx) }
        // Concurrent misses on the same key each decode; the later put replaces the earlier
        // bitmap.
        if (bmp != null) synchronized(cache) { cache.put(key, bmp) }
        return bmp
    }

    private fun decodeFirstFrame(context: Context, filePath: String, targetPx: Int): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            // Try the plain path first, then fall back to a file Uri.
            val ok = runCatching { mmr.setDataSource(filePath); true }
                .getOrElse {
                    runCatching { mmr.setDataSource(context, Uri.fromFile(File(filePath))); true }
                        .getOrDefault(false)
                }
            if (!ok) return null
            // From API 27 the retriever scales while decoding, keeping aspect ratio inside
            // targetPx x targetPx; older releases decode full size, then scale.
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mmr.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, targetPx, targetPx)
            } else {
                val full = mmr.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                full?.let { scaleDown(it, targetPx) }
            }
            frame
        } catch (_: Throwable) {
            // Throwable also covers Errors such as OutOfMemoryError from a large frame.
            null
        } finally {
            runCatching { mmr.release() }
        }
    }

    private fun scaleDown(src: Bitmap, targetPx: Int): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0) return src
        val longest = maxOf(w, h)
        if (longest <= targetPx) return src
        // Fits the longest side to targetPx: 1000x500 at 200 gives scale 0.2, output 200x100.
        val scale = targetPx.toFloat() / longest
        val outW = (w * scale).toInt().coerceAtLeast(1)
        val outH = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, outW, outH, true).also {
            // The full-size source is recycled only when a new bitmap was created.
            if (it !== src) runCatching { src.recycle() }
        }
    }
}
