package com.pridaro.lothub.data.sync

import android.net.Uri
import com.pridaro.lothub.data.video.AttachedVideoClip
import com.pridaro.lothub.data.video.SendVideoClipsSource
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.data.video.VideoQuality
import com.pridaro.lothub.data.video.VideoSendResult
import com.pridaro.lothub.data.video.VideoSendStep
import java.io.File

/**
 * Production [VideoClipSyncSource]: builds the attached set from the car-staged local files and sends it through
 * [SendVideoClipsSource]. Each clip's [AttachedVideoClip.uri] is a `file://` URI for its durable file.
 *
 * It builds its own inputs from the car-staged store + quality and never reads share-staging state.
 */
class StagedVideoClipSyncSource(
    private val stagedStore: StagedVideoClipStore,
    private val sendSource: SendVideoClipsSource,
    /** Receives live progress for this car sync. */
    private val progressSink: SyncProgressSink,
) : VideoClipSyncSource {

    override suspend fun sync(postingId: Long, onProgress: ((String) -> Unit)?): VideoSyncOutcome {
        // Clips may still be staging: report a retryable failure.
        if (stagedStore.isImporting(postingId)) {
            return VideoSyncOutcome.Failed(retryable = true, reason = "import_in_progress")
        }
        val snapshot = stagedStore.get(postingId)
        // Sorting by order fixes both the send order and the "clip i of N" numbering.
        val clips = snapshot?.clips.orEmpty().sortedBy { it.order }
        // Checked before the dealer, so a posting with no staged clips returns NothingToSend even
        // without a store.
        if (clips.isEmpty()) return VideoSyncOutcome.NothingToSend

        val dealerId = snapshot?.dealerId ?: -1L
        // Only reached with a non-null snapshot, since a null snapshot yields no clips. A missing
        // or non-positive dealerId is a permanent failure.
        if (dealerId <= 0) return VideoSyncOutcome.Failed(retryable = false, reason = "no_store")

        val quality = VideoQuality.fromName(snapshot?.qualityName)

        // Never build an input from a missing/unreadable file. Not-yet-uploaded clips whose file is gone
        // are marked failed and the sync stops.
        val unreadableRefs = clips
            .filter { !it.uploaded && !isReadableDurableFile(it.filePath) }
            .map { it.clientRef }
        if (unreadableRefs.isNotEmpty()) {
            unreadableRefs.forEach {
                // Each mark is wrapped separately, so one store failure does not skip marking the
                // remaining refs.
                runCatching { stagedStore.markClipFailed(postingId, it, "unreadable") }
            }
            return VideoSyncOutcome.Failed(retryable = false, reason = "clip_unreadable")
        }

        // car-staged paths as `file://` URI strings. Uploaded clips are included too.
        val inputs = clips.map {
            AttachedVideoClip(
                clientRef = it.clientRef,
                uri = Uri.fromFile(File(it.filePath)).toString(),
                contentType = it.contentType,
                sizeBytes = it.sizeBytes,
                reservedClipId = it.reservedClipId,
                uploaded = it.uploaded,
            )
        }

        // Initial phase description + clip counts, without per-byte progress.
        val total = inputs.size
        // A failing progress sink must not stop the send.
        runCatching {
            progressSink.report(
                postingId,
                CarSyncProgress(
                    "Preparing $total clip${if (total == 1) "" else "s"}",
                    total,
                    total,
                    0,
                    System.currentTimeMillis(),
                ),
            )
        }

        return when (val r = sendSource.send(
            postingId = postingId,
            dealerId = dealerId,
            clips = inputs,
            quality = quality,
            onProgress = { step ->
                reportStep(postingId, step, total, onProgress)
            },
            onClipReserved = { ref, id ->
                runCatching { stagedStore.markReserved(postingId, ref, id) }
            },
            onClipUploaded = { ref ->
                runCatching { stagedStore.markUploaded(postingId, ref) }
            },
        )) {
            is VideoSendResult.Sent -> {
                // Holds every input ref, including clips uploaded in an earlier run, so the whole
                // sent set is cleared.
                val okRefs = inputs.map { it.clientRef }.toHashSet()
                // If clearing throws, the outcome still reports success, with 0 clips remaining.
                val remaining = runCatching { stagedStore.clearSentClips(postingId, okRefs) }.getOrDefault(0)
                VideoSyncOutcome.Synced(count = r.count, remaining = remaining)
            }
            VideoSendResult.NotEnabled -> VideoSyncOutcome.NotEnabled
            is VideoSendResult.Error -> {
                // A permanent rejection naming a clip marks that clip failed; a retryable error keeps the queue.
                if (!r.retryable && r.offendingClientRef != null) {
                    runCatching {
                        stagedStore.markClipFailed(postingId, r.offendingClientRef, "unreadable")
                    }
                }
                VideoSyncOutcome.Failed(retryable = r.retryable, reason = r.reason)
            }
        }
    }

    private fun reportStep(
        postingId: Long,
        step: VideoSendStep,
        total: Int,
        onProgress: ((String) -> Unit)?,
    ) {
        // The whole step is wrapped so a failure in building or reporting progress never reaches
        // the send loop.
        runCatching {
            var sentBytes: Long? = null
            var totalBytes: Long? = null
            val (label, completed) = when (step) {
                VideoSendStep.CheckingSignIn -> "Checking your sign-in" to 0
                VideoSendStep.Reserving -> "Reserving upload" to 0
                is VideoSendStep.Uploading -> {
                    // Live percent + MB while uploading, falling back to "Uploading clip i of N"
                    // if byte counts are unknown.
                    val sent = step.bytesSent
                    val tot = step.bytesTotal
                    val lbl = if (sent != null && tot != null && tot > 0) {
                        // Example: 512 KiB sent of 2 MiB gives 25%. coerceIn keeps the value in
                        // 0..100 even if bytesSent runs past bytesTotal.
                        val pct = ((sent.toDouble() / tot) * 100).toInt().coerceIn(0, 100)
                        sentBytes = sent
                        totalBytes = tot
                        "Clip ${step.index} of ${step.total} — $pct% (${fmtMb(sent)} of ${fmtMb(tot)} MB)"
                    } else {
                        "Uploading clip ${step.index} of ${step.total}"
                    }
                    // Report uploads as completed-so-far (index-1), not counting the one in flight.
                    lbl to (step.index - 1)
                }
                // Committing reports every clip as completed. CheckingSignIn and Reserving report
                // none.
                VideoSendStep.Committing -> "Saving to Lot Hub" to total
            }
            progressSink.report(
                postingId,
                CarSyncProgress(
                    label,
                    total,
                    total,
                    completed,
                    System.currentTimeMillis(),
                    sentBytes,
                    totalBytes,
                ),
            )
            // Wrapped so a callback throw can never abort an in-flight clip upload.
            runCatching { onProgress?.invoke(label) }
        }
    }

    /**
     * Divides by 1,048,576, so 1,572,864 bytes prints as "1.5". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    private fun fmtMb(bytes: Long): String =
        String.format("%.1f", bytes / 1_048_576.0)

    /** True when the car-staged clip still has a non-empty readable file. */
    private fun isReadableDurableFile(filePath: String): Boolean = runCatching {
        val f = File(filePath)
        // A zero-byte file counts as unreadable. Any exception thrown while checking also yields
        // false.
        f.exists() && f.length() > 0 && f.canRead()
    }.getOrDefault(false)
}
