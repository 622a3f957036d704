package com.pridaro.lothub.data.video

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.pridaro.lothub.data.media.CameraRoll
import com.pridaro.lothub.data.media.CameraVideo
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.sync.VideoSyncQueue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the videos recorded during a capture window into staging.
 *
 *  - enumerates camera-roll videos new since the window start, excluding media ids that are already staged;
 *  - copies each new video into staging, retrying up to 3 times, then gives clips that are still
 *    missing one more delayed reconcile pass;
 *  - enqueues an upload when this pass imported something and auto-upload is on;
 *  - records best-effort diagnostics that never change the outcome.
 */
class VideoSessionImporter(
    private val stagedStore: StagedVideoClipStore,
    private val videoSyncQueue: VideoSyncQueue,
    private val uiPrefs: UiPrefs,
    // Optional; no diagnostics are recorded when null.
    private val diagnostics: VideoImportDiagnostics? = null,
) {

    /** Outcome summary for an import pass. */
    data class Result(
        val imported: Int = 0,
        val alreadyPresent: Int = 0,
        val failed: Int = 0,
        val failureReasons: List<String> = emptyList(),
    )

    /**
     * A success with firstFailureReason set means the clip was staged only after a failed attempt.
     */
    private data class AttachAttempt(
        val staged: Boolean,
        val attempts: Int,
        val lastReason: String?,
        val firstFailureReason: String? = null,
    )

    /**
     * @param windowStart start of the capture window; only videos new since then are imported
     * @param autoEnqueue enqueue an upload when this pass imported something and auto-upload is on
     * @param pass label of this pass (recorded in diagnostics only)
     */
    suspend fun importForWindow(
        context: Context,
        postingId: Long,
        dealerId: Long?,
        windowStart: Long,
        qualityName: String,
        pass: String = "initial",
        autoEnqueue: Boolean = true,
    ): Result = withContext(Dispatchers.IO) {
        val appCtx = context.applicationContext
        val resolver = appCtx.contentResolver
        // Marks the posting as importing; released in `finally` on every path.
        stagedStore.beginImport(postingId)
        try {
            // A camera-roll read failure yields an empty result.
            val videos = try {
                // Ids the store already reports as staged are left out of the enumeration, so they
                // appear in no count.
                CameraRoll.videosNewSince(appCtx, windowStart, stagedStore.allStagedVideoMediaIds())
            } catch (_: Exception) {
                return@withContext Result()
            }
            if (videos.isEmpty()) return@withContext Result()

            val seen = HashSet<Long>()
            var imported = 0
            var alreadyPresent = 0
            // One timestamp shared by every clip in this pass.
            val passAt = System.currentTimeMillis()
            val byMedia = linkedMapOf<Long, VideoImportDiagnostics.ClipOutcome>()

            // First pass over every new video.
            for (src in videos) {
                // A media id repeated in the enumeration counts once as imported or failed. Later
                // copies count as already present and are kept out of the reconcile pass.
                if (!seen.add(src.mediaId)) { alreadyPresent++; continue }
                val a = attachWithRetries(src, postingId, dealerId, qualityName, passAt, resolver)
                if (a.staged) {
                    imported++
                    byMedia[src.mediaId] = outcomeFor(src, "imported", a.firstFailureReason?.let { "recovered_after_retry: $it" }, a.attempts)
                } else {
                    byMedia[src.mediaId] = outcomeFor(src, "failed", a.lastReason, a.attempts)
                }
            }

            // Reconcile pass: videos that are still not staged (and were not duplicates) get one more
            // delayed chance.
            val existing = runCatching { stagedStore.stagedVideoMediaIds(postingId) }.getOrElse { emptySet() }
            val missing = videos.distinctBy { it.mediaId }.filter { it.mediaId !in existing }
            if (missing.isNotEmpty()) {
                kotlinx.coroutines.delay(RECONCILE_BACKOFF_MS)
                for (src in missing) {
                    val a = attachWithRetries(src, postingId, dealerId, qualityName, passAt, resolver)
                    val prev = byMedia[src.mediaId]
                    val prevAttempts = prev?.attempt ?: 0
                    // The reason recorded by the first pass wins over this pass's, so the tag
                    // names the earliest known failure.
                    val firstReason = prev?.reason ?: a.firstFailureReason
                    if (a.staged) {
                        imported++
                        val tag = if (firstReason != null) "recovered_by_reconcile after: $firstReason" else "recovered_by_reconcile"
                        // Attempts add up across passes, e.g. 3 failed first-pass attempts plus 1
                        // here gives 4.
                        byMedia[src.mediaId] = outcomeFor(src, "imported", tag, prevAttempts + a.attempts)
                    } else {
                        byMedia[src.mediaId] = outcomeFor(src, "failed", a.lastReason, prevAttempts + a.attempts)
                    }
                }
            }

            // Counted after reconcile, so clips recovered there are not failures.
            val failed = byMedia.values.filter { it.outcome == "failed" }.size

            stagedStore.endImport(postingId)

            // Enqueue only when this pass imported something.
            if (autoEnqueue && imported > 0 && uiPrefs.videoAutoUpload) {
                videoSyncQueue.enqueue(postingId, dealerId)
            }

            // Best-effort diagnostics: failures must not change staging or the returned outcome.
            runCatching {
                diagnostics?.recordPass(
                    storeId = dealerId,
                    postingId = postingId,
                    windowStartMillis = windowStart,
                    foundCount = videos.size,
                    importedCount = imported,
                    alreadyPresentCount = alreadyPresent,
                    failedCount = failed,
                    clips = byMedia.values.toList(),
                    pass = pass,
                )
            }
            val reasons = byMedia.values.filter { it.outcome == "failed" }.mapNotNull { it.reason }
            Result(imported, alreadyPresent, failed, reasons)
        } finally {
            stagedStore.endImport(postingId)
        }
    }

    /**
     * Tries to stage one video up to MAX_ATTEMPTS times. The result holds the attempt count, the
     * last failure reason and the first failure reason.
     */
    private suspend fun attachWithRetries(
        src: CameraVideo,
        postingId: Long,
        dealerServerId: Long?,
        qualityName: String,
        capturedAtMs: Long,
        resolver: ContentResolver,
    ): AttachAttempt {
        val uri = Uri.parse(src.uri)
        var lastReason: String? = null
        var firstFailure: String? = null
        // With MAX_ATTEMPTS = 3 and RETRY_BACKOFF_MS = 250, failed attempts wait 250 ms and then
        // 500 ms. A third failure returns without waiting.
        for (attempt in 1..MAX_ATTEMPTS) {
            var reason: String? = null
            // Keeps the provider's open exception to explain a stream_null failure.
            var openError: String? = null
            val attach = {
                try { resolver.openInputStream(uri) } catch (e: Exception) {
                    // Returns null instead of throwing, keeping at most 160 characters of the
                    // message for the stream_null reason.
                    openError = "${e.javaClass.simpleName}: ${e.message.orEmpty().take(160)}"; null
                }
            }
            val attached = try {
                stagedStore.attach(
                    postingId = postingId,
                    dealerId = dealerServerId,
                    qualityName = qualityName,
                    openedAt = capturedAtMs,
                    clientRef = stagedStore.newClientRef(),
                    source = attach,
                    contentType = src.contentType,
                    sizeBytes = src.sizeBytes,
                    sourceMediaId = src.mediaId,
                    onFailure = { reason = it },
                    // Require the copy length to match on every attempt but the last.
                    requireExactSize = attempt < MAX_ATTEMPTS,
                )
            } catch (e: Throwable) {
                // Any throwable from attach counts as a failed attempt, with its message cut to
                // 200 characters.
                reason = "attach_threw: ${e.javaClass.simpleName}: ${e.message.orEmpty().take(200)}"; null
            }
            if (attached != null) {
                // The last attempt skips the length check, so note when the copy's length differs
                // from the reported size. Informational only; the clip is staged.
                var warning = firstFailure
                if (attempt == MAX_ATTEMPTS) {
                    val declared = src.sizeBytes
                    val copied = runCatching { File(attached.filePath).length() }.getOrDefault(-1L)
                    // The check is skipped when no positive size was declared or the copy's length
                    // could not be read (-1).
                    if (declared != null && declared > 0 && copied >= 0 && copied != declared) {
                        val prefix = if (firstFailure != null) " (first failure: $firstFailure)" else ""
                        warning = "size_mismatch_accepted: copied $copied of $declared$prefix"
                    }
                }
                // On an earlier success, warning is the first failure reason, so the caller can
                // tag the clip as recovered after a retry.
                return AttachAttempt(true, attempt, null, warning)
            }
            lastReason = reason ?: "unknown"
            // A null stream alone says little, so the provider's open error is appended, e.g.
            // "stream_null (FileNotFoundException: ...)".
            if (lastReason == "stream_null" && openError != null) lastReason = "stream_null ($openError)"
            if (firstFailure == null) firstFailure = lastReason
            // Linear backoff before the next attempt.
            if (attempt < MAX_ATTEMPTS) kotlinx.coroutines.delay(RETRY_BACKOFF_MS * attempt)
        }
        return AttachAttempt(false, MAX_ATTEMPTS, lastReason, firstFailure)
    }

    private fun outcomeFor(
        src: CameraVideo,
        outcome: String,
        reason: String?,
        attempt: Int,
    ): VideoImportDiagnostics.ClipOutcome = VideoImportDiagnostics.ClipOutcome(
        media_id = src.mediaId,
        size_bytes = src.sizeBytes,
        mime = src.contentType,
        date_taken_ms = src.dateTakenMs,
        date_added_sec = src.dateAddedSec,
        outcome = outcome,
        reason = reason,
        attempt = attempt,
    )

    private companion object {
        const val MAX_ATTEMPTS = 3
        // Linear backoff between copy attempts; a fixed delay before the reconcile pass.
        const val RETRY_BACKOFF_MS = 250L
        const val RECONCILE_BACKOFF_MS = 750L
    }
}
