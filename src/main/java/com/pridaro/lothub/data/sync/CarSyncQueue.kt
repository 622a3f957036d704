package com.pridaro.lothub.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pridaro.lothub.data.staged.StagedPhotoStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CarSyncQueue(
    private val appContext: Context,
    private val stagedStore: StagedPhotoStore,
    private val statusStore: CarSyncStatusStore,
) {

    /**
     * Signature for the car's current staged set: the staged `mediaId`s in
     * order, comma-joined. Empty string when nothing is staged. Order-sensitive.
     */
    fun signatureOf(postingId: Long): String =
        stagedStore.get(postingId)?.photos?.joinToString(",") { it.mediaId.toString() }.orEmpty()

    /** True when there is something to sync that has not already been synced or enqueued. */
    fun isDirty(postingId: Long): Boolean {
        val signature = signatureOf(postingId)
        // Nothing staged is never dirty, even with no status yet. Without this, an empty set would
        // differ from a null synced signature and get enqueued.
        if (signature.isEmpty()) return false
        val status = statusStore.get(postingId)
        // Checking both signatures keeps repeat calls for an unchanged set from enqueueing twice.
        // The signature is order-sensitive, so reordering the same photos counts as a change.
        return signature != status?.syncedSignature &&
            signature != status?.enqueuedSignature
    }

    /**
     * Enqueues a sync only when the staged set differs from what was last synced
     * or enqueued. A change also records the staged photos as added files.
     */
    fun enqueueIfDirty(postingId: Long, dealerId: Long? = null) {
        if (!isDirty(postingId)) return

        // Record how many files this change added.
        val staged = stagedStore.get(postingId)?.photos?.size ?: 0
        statusStore.recordChange(postingId, SyncChangeSummary(staged, 0, 0))

        enqueue(postingId, dealerId)
    }

    /**
     * Coalesces by posting: work for the same car is chained under one unique
     * name with [ExistingWorkPolicy.APPEND_OR_REPLACE].
     *
     * Records the signature of the staged set as it stands at enqueue time.
     */
    fun enqueue(postingId: Long, dealerId: Long? = null) {
        // The status is marked before the work is enqueued, so a later isDirty call already sees
        // this signature as enqueued.
        statusStore.markQueued(postingId, signatureOf(postingId), dealerId)
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            uniqueName(postingId),
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            buildRequest(postingId),
        )
    }

    /**
     * Cancels any pending background sync for the car, then enqueues a fresh
     * one that carries [dealerId]. [ExistingWorkPolicy.APPEND_OR_REPLACE] does
     * not replace a request that is already running, so the old work is
     * cancelled first.
     */
    suspend fun enqueueNow(postingId: Long, dealerId: Long? = null) {
        statusStore.markQueued(postingId, signatureOf(postingId), dealerId)
        val workManager = WorkManager.getInstance(appContext)
        withContext(Dispatchers.IO) {
            // result.get() blocks until the cancel is applied, so it runs on IO and the new
            // request does not join the old chain. A failed cancel is ignored and the enqueue
            // still happens.
            runCatching { workManager.cancelUniqueWork(uniqueName(postingId)).result.get() }
        }
        workManager.enqueueUniqueWork(
            uniqueName(postingId),
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            buildRequest(postingId),
        )
    }

    /** Shared request builder so enqueue and enqueueNow stay identical. */
    private fun buildRequest(postingId: Long): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<CarSyncWorker>()
            .setInputData(workDataOf("posting_id" to postingId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
            .addTag(TAG)
            .build()

    /** Cancels any still-pending sync for the car. */
    fun cancel(postingId: Long) {
        // A failure here is dropped, so cancelAll goes on to the remaining ids. The cancel is not
        // awaited.
        runCatching {
            WorkManager.getInstance(appContext).cancelUniqueWork(uniqueName(postingId))
        }
    }

    /** Cancels pending sync work for every car in [ids]. */
    fun cancelAll(ids: Collection<Long>) {
        ids.forEach { cancel(it) }
    }

    private companion object {
        const val TAG = "car-sync"

        /**
         * One chain per car: posting 42 uses "car-sync-42", so different cars never chain
         * together.
         */
        fun uniqueName(postingId: Long) = "car-sync-$postingId"
    }
}
