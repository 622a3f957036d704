package com.pridaro.lothub.data.sync

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.pridaro.lothub.LotHubApp
import kotlin.coroutines.cancellation.CancellationException

/**
 * Uploads the staged video clips of queued vehicles one vehicle at a time, while running as a
 * foreground service.
 *
 * Before anything else, vehicles still marked `QUEUED`/`UPLOADING` that have nothing staged are
 * recorded as `SYNCED`. Then, on each iteration, the `QUEUED`/`UPLOADING` vehicle with the oldest
 * staged capture that has not been tried yet in this run is picked. Vehicles are tracked for the
 * run so the loop never picks the same one twice.
 *
 * Before uploading, the vehicle's reserved clip ids are checked against the server; if all of them
 * are already active there, the clips are cleared locally and the vehicle is marked synced without
 * an upload.
 */
class VideoSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val c = (applicationContext as LotHubApp).container
        val status = c.videoStatusStore
        val source = c.videoClipSyncSource
        val staged = c.stagedVideoClipStore
        val queue = c.videoSyncQueue
        val reconciler = c.videoServerReconciler

        // If going foreground fails, the upload still proceeds.
        runCatching { setForeground(foregroundInfo("Uploading videos…", "Preparing…")) }

        // A vehicle still shown as QUEUED/UPLOADING with no staged clips has nothing left to
        // upload, so it is recorded as SYNCED.
        runCatching {
            val stagedIds = staged.allStagedPostingIds()
            status.statuses.value.forEach { (postingId, st) ->
                if (isRequested(st.state) && postingId !in stagedIds) {
                    status.markSynced(postingId, st.enqueuedSignature.orEmpty())
                }
            }
        }

        val total = runCatching { staged.allStagedPostingIds().size }.getOrDefault(0)
        if (total == 0) return Result.success()
        val processed = HashSet<Long>()
        var attempted = 0
        var anyRetryable = false

        while (true) {
            // If the staged or status lookup throws, the result is null and the loop stops as if
            // nothing were left.
            val candidate = runCatching {
                staged.allStagedPostingIds().asSequence()
                    .filter { it !in processed }
                    .filter { isRequested(status.get(it)?.state) }
                    .minByOrNull { staged.get(it)?.openedAt ?: Long.MAX_VALUE }
            }.getOrNull() ?: break
            // The vehicle is added to the set before any skip or upload, so every exit path counts
            // it and the loop always ends. A vehicle re-queued during this run is not picked again
            // until a later run.
            processed += candidate
            attempted++

            if ((status.get(candidate)?.attempts ?: 0) >= MAX_ATTEMPTS_PER_CAR) {
                status.markNeedsAttention(candidate, "too_many_retries")
                continue
            }
            runCatching {
                setForeground(foregroundInfo("Uploading videos…", "Vehicle $attempted of $total"))
            }

            status.markUploading(candidate)
            val sig = queue.signatureOf(candidate)
            val reconciled = runCatching {
                val clips = staged.get(candidate)?.clips ?: emptyList()
                val ids = clips.mapNotNull { it.reservedClipId }.toSet()
                // The server check runs only when every clip has a distinct reserved id. For
                // example, 3 clips with only 2 ids give 2 ≠ 3, so the vehicle is uploaded
                // normally.
                if (clips.isEmpty() || ids.size != clips.size) {
                    false
                } else {
                    val active = reconciler.activeClipIds(ids)
                    // If even one id is not active, nothing is cleared and the whole vehicle goes
                    // through the normal upload.
                    if (active.size != ids.size) {
                        false
                    } else {
                        val sent = clips.filter { it.reservedClipId in active }.map { it.clientRef }.toSet()
                        staged.clearSentClips(candidate, sent)
                        status.markSynced(candidate, sig)
                        runCatching {
                            status.recordChange(candidate, SyncChangeSummary(sent.size, 0, 0))
                        }
                        true
                    }
                }
            }.getOrDefault(false)
            if (reconciled) {
                // Whole vehicle already active on the server — no upload needed.
                runCatching { status.clearProgress(candidate) }
                continue
            }
            // Within the minimum interval the notification is only refreshed when the upload
            // percentage is known and has changed.
            var lastEmitAt = 0L
            var lastPercent = -1
            val result = runCatching {
                source.sync(candidate) { detail ->
                    val live = status.progress.value[candidate]
                    var pct: Int? = null
                    if (live != null) {
                        val bytesSent = live.bytesSent
                        val bytesTotal = live.bytesTotal
                        if (bytesSent != null && bytesTotal != null && bytesTotal > 0L) {
                            // For example, 3_000_000 of 12_000_000 bytes gives 25. The clamp keeps
                            // a count that overshoots its total at 100.
                            pct = ((bytesSent.toDouble() / bytesTotal) * 100).toInt().coerceIn(0, 100)
                        }
                    }
                    val now = System.currentTimeMillis()
                    // A zero `lastEmitAt` lets the first callback always refresh. Later ones are
                    // skipped only inside the interval when the percentage is unknown or
                    // unchanged.
                    if (now - lastEmitAt < NOTIFY_MIN_INTERVAL_MS && (pct == null || pct == lastPercent)) {
                        // This returns from the progress callback only, not from `doWork`.
                        return@sync
                    }
                    lastEmitAt = now
                    if (pct != null) lastPercent = pct
                    runCatching {
                        setForegroundAsync(
                            foregroundInfo("Uploading videos…", "Vehicle $attempted of $total · $detail", pct),
                        )
                    }
                }
            }.getOrElse {
                if (it is CancellationException) throw it
                VideoSyncOutcome.Failed(retryable = true, reason = "unexpected")
            }

            when (result) {
                is VideoSyncOutcome.Synced -> {
                    status.markSynced(candidate, sig)
                    runCatching {
                        status.recordChange(candidate, SyncChangeSummary(result.count, 0, 0))
                    }
                    // Leftover clips are queued again and force a retry of the run, because this
                    // run will not pick the vehicle again.
                    if (result.remaining > 0) {
                        anyRetryable = true
                        runCatching {
                            queue.enqueue(candidate, staged.get(candidate)?.dealerId)
                        }
                    }
                }
                VideoSyncOutcome.NothingToSend -> status.markSynced(candidate, sig)
                VideoSyncOutcome.NotEnabled -> status.markWaitingNotSwitchedOn(candidate, "not_enabled")
                is VideoSyncOutcome.Failed -> when {
                    !result.retryable -> status.markNeedsAttention(candidate, result.reason)
                    // The count after incrementing is compared. With a limit of 5, the fifth
                    // retryable failure marks the vehicle as needing attention.
                    status.incrementAttempts(candidate) >= MAX_ATTEMPTS_PER_CAR ->
                        status.markNeedsAttention(candidate, result.reason)
                    else -> {
                        anyRetryable = true
                        status.markRetrying(candidate, result.reason)
                    }
                }
            }
            runCatching { status.clearProgress(candidate) }
        }

        // Loop exhausted. A retryable failure or leftover clips make the whole run retry;
        // otherwise, if a vehicle is still QUEUED/UPLOADING, a follow-up drain is scheduled.
        val waiting = runCatching {
            staged.allStagedPostingIds().any { isRequested(status.get(it)?.state) }
        }.getOrDefault(false)
        // A retry takes precedence, so no follow-up drain is scheduled when the run retries.
        if (anyRetryable) return Result.retry()
        if (waiting) runCatching { queue.scheduleFollowUpDrain() }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo("Uploading videos…", "Preparing…")

    private fun isRequested(state: SyncState?): Boolean =
        state == SyncState.QUEUED || state == SyncState.UPLOADING

    private fun foregroundInfo(title: String, text: String, percent: Int? = null): ForegroundInfo {
        val notification = VideoUploadNotifications.build(applicationContext, title, text, percent)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                42010,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(42010, notification)
        }
    }

    companion object {
        const val KEY_POSTING_ID = "posting_id"

        /** A vehicle whose video has failed this many times is marked as needing attention
         *  instead of being retried. Checked before each attempt. */
        const val MAX_ATTEMPTS_PER_CAR = 5

        /** Minimum gap between progress notification updates, unless the upload percentage
         *  changed. */
        const val NOTIFY_MIN_INTERVAL_MS = 1_000L
    }
}
