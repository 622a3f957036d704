package com.pridaro.lothub.data.photolib

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Wrapper around [WorkManager] that enqueues per-dealer photo download jobs.
 *
 * Each dealer gets its own named work chain, so a duplicate enqueue is ignored while a job is
 * already queued or running (`ExistingWorkPolicy.KEEP`) unless a replace is requested. The job only
 * runs on an unmetered network, or on any connected network when cellular use is allowed.
 */
class PhotoDownloadQueue(private val appContext: Context) {

    /**
     * Enqueues a download job for [dealerId].
     *
     * @param allowCellular `true` lets the job run on any connected network; `false` restricts it
     *   to unmetered networks.
     * @param replace If `true`, cancels any in-flight job and starts fresh; otherwise, `KEEP` means
     *   a duplicate enqueue is a no-op.
     */
    fun enqueue(dealerId: Long, allowCellular: Boolean, replace: Boolean = false) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (allowCellular) NetworkType.CONNECTED else NetworkType.UNMETERED,
            )
            .build()
        // Failed runs retry with exponential backoff starting at 10 s, so waits grow as 10 s, 20
        // s, 40 s.
        val request = OneTimeWorkRequestBuilder<PhotoDownloadWorker>()
            .setInputData(workDataOf("dealer_id" to dealerId))
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10_000L, TimeUnit.MILLISECONDS)
            .addTag(TAG)
            .addTag(dealerTag(dealerId))
            .build()
        // The chain name is per dealer, so different dealers' jobs run side by side. REPLACE
        // cancels that dealer's running job before starting the new one.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            uniqueName(dealerId),
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Cancels any in-flight or queued work for [dealerId]'s chain.
     */
    fun cancel(dealerId: Long) {
        // Any exception from WorkManager is swallowed, so cancel never throws to its caller.
        runCatching {
            WorkManager.getInstance(appContext).cancelUniqueWork(uniqueName(dealerId))
        }
    }

    companion object {
        /**
         * Shared by every dealer's job, so all photo downloads can be queried by one tag;
         * dealerTag narrows this to one dealer.
         */
        const val TAG = "photolib-download"

        /**
         * Returns the unique chain name used to enqueue/cancel [dealerId]'s download work.
         */
        fun uniqueName(dealerId: Long): String = "photolib-download-$dealerId"

        /**
         * Returns the tag attached to [dealerId]'s download work.
         */
        fun dealerTag(dealerId: Long): String = "photolib-dealer-$dealerId"
    }
}
