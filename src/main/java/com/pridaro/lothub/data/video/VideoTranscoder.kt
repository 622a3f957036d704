package com.pridaro.lothub.data.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * H.264/AAC transform pipeline powered by Media3 Transformer.
 *
 * Each quality maps to a (height, bitrate) target — see [VideoQuality].
 */
class VideoTranscoder(private val appContext: Context) {

    /**
     * Transform the content URI named by [sourceUri] to a temp MP4 at the
     * quality's [VideoQuality.targetHeight]/[VideoQuality.targetBitrate].
     * Returns the temp File on success, or null when the quality has no
     * target, the transformer errors/is aborted or times out, or the output
     * is larger than the source.
     *
     * Cancellation: the `invokeOnCancellation` hook posts
     * `transformer.cancel()` to a fresh `Handler(Looper.getMainLooper())`,
     * so it runs on the main thread whichever thread cancellation is
     * delivered on.
     */
    suspend fun transcodeOrNull(
        sourceUri: String,
        quality: VideoQuality,
    ): File? {
        // No target height/bitrate for this quality: nothing to transcode.
        val height = quality.targetHeight ?: return null
        val bitrate = quality.targetBitrate ?: return null

        val outDir = File(appContext.cacheDir, "videoclips").apply { mkdirs() }
        // A random name stops concurrent calls from writing into the same output file.
        val outFile = File(outDir, "reduced-${UUID.randomUUID()}.mp4")

        val success = runCatching {
            // A timeout yields null and a thrown error is caught, so both end up as false through
            // the elvis.
            withTimeoutOrNull(transcodeTimeoutMs(sourceUri)) {
                runTransform(Uri.parse(sourceUri), height, bitrate, outFile)
            }
        }.getOrNull() ?: false

        if (success && outFile.exists() && outFile.length() > 0L) {
            // Sanity: if the output is larger than the source the transcode
            // failed to make things smaller. Discard.
            val sourceBytes = runCatching {
                appContext.contentResolver.openAssetFileDescriptor(Uri.parse(sourceUri), "r")
                    ?.use { it.length }
            }.getOrNull() ?: -1L
            // The output is dropped only when the source size is known and smaller, e.g. a 5 MB
            // source with a 6 MB output. An unknown (-1) or zero source size keeps the output, and
            // so does an equal size.
            if (sourceBytes in 1L..<outFile.length()) {
                runCatching { outFile.delete() }
                return null
            }
            return outFile
        }
        runCatching { outFile.delete() }
        return null
    }

    private suspend fun runTransform(
        source: Uri,
        targetHeight: Int,
        targetBitrate: Int,
        outFile: File,
    ): Boolean = withContext(Dispatchers.Main) {
        // The Transformer is built and started on the main thread, so its listener callbacks
        // arrive there too.
        suspendCancellableCoroutine { cont ->
            val editedMedia = EditedMediaItem.Builder(MediaItem.fromUri(source))
                .setEffects(
                    Effects(
                        /* audioProcessors = */ emptyList(),
                        /* videoEffects    = */ listOf(Presentation.createForHeight(targetHeight)),
                    )
                )
                .build()

            val encoderFactory = DefaultEncoderFactory.Builder(appContext)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder()
                        .setBitrate(targetBitrate)
                        .build()
                )
                .build()

            val transformer = Transformer.Builder(appContext)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(
                        composition: Composition,
                        exportResult: ExportResult,
                    ) {
                        // The isActive guard stops a callback that arrives after a timeout or
                        // cancellation from resuming the continuation a second time.
                        if (cont.isActive) cont.resume(true)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        if (cont.isActive) cont.resume(false)
                    }
                })
                .build()

            cont.invokeOnCancellation {
                Handler(Looper.getMainLooper()).post { runCatching { transformer.cancel() } }
            }

            try {
                transformer.start(editedMedia, outFile.absolutePath)
            } catch (t: Throwable) {
                // If start throws synchronously, that counts as a failed export, so the caller
                // deletes the partial file instead of seeing an exception.
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    /**
     * 6× the source duration as the "expected total encoding time" budget,
     * clamped to [3 min, 10 min]. Returns [MIN_TIMEOUT_MS] when the source
     * duration is unknown.
     */
    private fun transcodeTimeoutMs(sourceUri: String): Long {
        // Any failure while reading metadata becomes 0, which selects MIN_TIMEOUT_MS.
        val durationMs = runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(appContext, Uri.parse(sourceUri))
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                // Release runs in finally so the retriever is freed even when setDataSource
                // throws.
                runCatching { mmr.release() }
            }
        }.getOrNull() ?: 0L
        if (durationMs <= 0L) return MIN_TIMEOUT_MS
        // For example, a 40 s clip gets 240 000 ms, a 10 s clip is raised to 180 000 ms, and a 5
        // min clip is capped at 600 000 ms.
        return (durationMs * 6L).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
    }

    private companion object {
        const val MIN_TIMEOUT_MS = 180_000L
        const val MAX_TIMEOUT_MS = 600_000L
    }
}
