/*
 * Turns captured JPEG bytes into a rotated JPEG no larger than the output box. finalize first
 * reads only the image header to choose a power-of-two sample size, then decodes at that size,
 * rotates, passes the bitmap to scaleToOutputBox and compresses the result. Each intermediate
 * bitmap is recycled as soon as it is replaced, and the finally block recycles whichever one is
 * current.
 */
package com.pridaro.lothub.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Decodes a captured JPEG, applies the requested rotation, scales to the 4:3 output box, and
 * re-encodes at [JPEG_QUALITY]. Runs on the caller's thread.
 */
object PhotoFinalizer {
    private const val OUT_LONG = 1920
    private const val OUT_SHORT = 1440
    private const val JPEG_QUALITY = 93

    fun finalize(jpeg: ByteArray, rotationDegrees: Int): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val longest = max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
        var inSample = 1
        // Keeps halving while the next halving still leaves the longest side at least twice
        // OUT_LONG. For example, with an 8000-pixel side, 8000/2 = 4000 is at least 3840, so
        // inSample becomes 2; then 8000/4 = 2000 is below 3840, so the loop stops at 2.
        while (longest / (inSample * 2) >= OUT_LONG * 2) inSample *= 2

        val opts = BitmapFactory.Options().apply {
            inSampleSize = inSample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var work = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
            ?: error("finalize decode returned null")

        return try {
            // Any multiple of 360, including 0 and -360, skips the matrix and the extra bitmap.
            if (rotationDegrees % 360 != 0) {
                val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
                val rotated = Bitmap.createBitmap(work, 0, 0, work.width, work.height, m, true)
                // createBitmap can hand back its source, and recycling that would destroy the
                // result.
                if (rotated !== work) {
                    work.recycle()
                    work = rotated
                }
            }
            val scaled = scaleToOutputBox(work)
            if (scaled !== work) {
                work.recycle()
                work = scaled
            }
            ByteArrayOutputStream(jpeg.size).also { out ->
                work.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }.toByteArray()
        } finally {
            work.recycle()
        }
    }

    /**
     * Returns [src] unchanged if it fits within 1920×1440 (landscape) or 1440×1920 (portrait),
     * otherwise a bitmap scaled to exactly that box.
     */
    private fun scaleToOutputBox(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        // The box follows the bitmap's orientation after rotation, and a square image takes the
        // landscape box.
        val (targetW, targetH) = if (w >= h) OUT_LONG to OUT_SHORT else OUT_SHORT to OUT_LONG
        if (w <= targetW && h <= targetH) return src
        return Bitmap.createScaledBitmap(src, targetW, targetH, true)
    }
}
