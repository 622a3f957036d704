package com.pridaro.lothub.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.video.StagedVideoClipStore
import java.util.concurrent.TimeUnit

class VideoSyncQueue(
    private val appContext: Context,
    private val stagedStore: StagedVideoClipStore,
    private val statusStore: CarSyncStatusStore,
    private val uiPrefs: UiPrefs,
) {
    /**
     * Joins the staged clips' clientRefs in clip order, e.g. refs "b" (order 2) and "a" (order 1)
     * give "a,b". No staged clips gives an empty string.
     */
    fun signatureOf(postingId: Long): String {
        val clips = stagedStore.get(postingId)?.clips
            ?.sortedBy { it.order }
            ?.map { it.clientRef }
            ?: emptyList()
        return clips.joinToString(",")
    }

    /**
     * True when the posting has a non-empty signature that matches neither the last-synced
     * nor the last-queued signature.
     */
    fun isDirty(postingId: Long): Boolean {
        val sig = signatureOf(postingId)
        // An empty signature is never dirty, so a posting with nothing staged is never queued
        // here.
        if (sig.isEmpty()) return false
        val status = statusStore.get(postingId)
        // Matching the queued signature also counts as clean, so a posting already queued with the
        // same clips is not marked again.
        return !(sig == status?.syncedSignature || sig == status?.enqueuedSignature)
    }

    fun enqueue(postingId: Long, dealerId: Long? = null) {
        statusStore.markQueued(postingId, signatureOf(postingId), dealerId)
        scheduleDrain()
    }

    fun enqueueIfDirty(postingId: Long, dealerId: Long? = null) {
        if (!isDirty(postingId)) return
        enqueue(postingId, dealerId)
    }

    /**
     * Marks dirty postings as queued, schedules one global drain and returns how many staged
     * postings are queued or uploading (0 on failure).
     */
    fun flushDirty(): Int {
        return try {
            var changed = false
            for (postingId in stagedStore.allStagedPostingIds()) {
                if (isDirty(postingId)) {
                    val sig = signatureOf(postingId)
                    val dealerId = stagedStore.get(postingId)?.dealerId
                    statusStore.markQueued(postingId, sig, dealerId)
                    changed = true
                }
            }
            val allStaged = stagedStore.allStagedPostingIds()
            // A drain is scheduled whenever anything is staged, even if nothing changed. KEEP
            // leaves an existing drain in place.
            if (changed || allStaged.isNotEmpty()) scheduleDrain()
            allStaged.count { pid ->
                val state = statusStore.get(pid)?.state
                state == SyncState.QUEUED || state == SyncState.UPLOADING
            }
        } catch (e: Throwable) {
            // Any failure, errors included, is reported as 0 and not rethrown.
            0
        }
    }

    /** Schedules a drain (KEEP) when any posting is already QUEUED or UPLOADING. */
    fun rescheduleQueued() {
        try {
            val hasWork = statusStore.statuses.value.values.any {
                it.state == SyncState.QUEUED || it.state == SyncState.UPLOADING
            }
            if (hasWork) scheduleDrain()
        } catch (e: Throwable) {
        }
    }

    /**
     * Re-applies the network constraint after the Wi-Fi-only preference changes. Does nothing
     * while the drain is RUNNING; otherwise an ENQUEUED or BLOCKED drain is replaced by one
     * built with the current constraint.
     */
    fun applyNetworkPolicyChange() {
        try {
            val infos = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(GLOBAL_WORK).get()
            val running = infos.any { it.state == WorkInfo.State.RUNNING }
            // A running drain keeps its old constraint, since REPLACE would cancel the upload in
            // progress.
            if (running) return
            val queued = infos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
            if (queued) scheduleDrain(ExistingWorkPolicy.REPLACE)
        } catch (e: Throwable) {
        }
    }

    /** Replaces any pending drain with a fresh one. */
    fun scheduleFollowUpDrain() {
        scheduleDrain(ExistingWorkPolicy.REPLACE)
    }

    /**
     * Every posting shares one unique work name, so a single worker drains the whole queue. The
     * network constraint is read now, so later preference changes need a reschedule.
     */
    private fun scheduleDrain(policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (uiPrefs.videoWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(VideoSyncWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
            .addTag(TAG)
            .build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(GLOBAL_WORK, policy, request)
    }

    fun cancel(postingId: Long) {
    }

    fun cancelAll(ids: Collection<Long>) {
    }

    companion object {
        const val TAG = "video-upload"
        /**
         * Same value as TAG. One is a tag, the other the unique-work name.
         */
        const val GLOBAL_WORK = "video-upload"
    }
}
