/*
 * Runs one background upload attempt for a single car posting and turns the sender's outcome into
 * a stored status and a WorkManager result. It reads the posting id from its input and gets the
 * status store, sender, stale-cover store, synced-store settings and photo download queue from the
 * app container. It holds a per-posting mutex so attempts for the same car do not overlap. Inside
 * the lock it marks the car uploading, maps the outcome to a status update and clears the car's
 * progress before returning, and only a retryable failure asks WorkManager to run it again.
 */
package com.pridaro.lothub.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pridaro.lothub.LotHubApp
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

/**
 * Executes auto-sync upload work for one car.
 */
class CarSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing id reads as 0, which is treated as no car, so the work ends successfully
        // instead of being retried.
        val postingId = inputData.getLong(KEY_POSTING_ID, 0L)
        if (postingId == 0L) return Result.success()

        // Casts the application context to LotHubApp, which throws if the app runs under any other
        // Application class.
        val container = (applicationContext as LotHubApp).container
        val status = container.carSyncStatusStore
        val sender = container.carSyncSender
        val staleCovers = container.staleCoversStore
        val syncedStores = container.syncedStoresStore
        val downloadQueue = container.photoDownloadQueue
        val mutex = container.carSyncSerializer.mutexFor(postingId)

        // Serialize all work for this car.
        mutex.withLock {
            status.markUploading(postingId)
            // The queue signature is read before the sync runs, so markSynced records the
            // signature from when this attempt began.
            val attemptSignature = container.carSyncQueue.signatureOf(postingId)
            val outcome = try {
                sender.sync(postingId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a stopped worker is cancelled, not recorded as a
                // failed sync.
                throw e
            } catch (e: Throwable) {
                // Any other throwable from sync becomes a retryable failure, so the worker asks for a
                // retry instead of failing.
                SyncOutcome.Failed(retryable = true, reason = "unexpected")
            }

            val worker =
                when (outcome) {
                    is SyncOutcome.Synced -> {
                        status.markSynced(postingId, attemptSignature)
                        outcome.effectiveChange?.let { status.recordChange(postingId, it) }
                        val dealerId = status.get(postingId)?.dealerId
                        val expectedCoverImageId = outcome.expectedCoverImageId
                        // The cover is marked stale and photos are queued only when the stored
                        // status has a dealer id and the outcome names an expected cover image.
                        if (dealerId != null && expectedCoverImageId != null) {
                            staleCovers.markStale(
                                dealerId = dealerId,
                                postingId = postingId,
                                expectedCoverImageId = expectedCoverImageId,
                            )
                            // Queue a non-user-requested photo download for this dealer's synced store.
                            val selection = syncedStores.get(dealerId)
                            // Dealers without a synced-store selection get no download, and the
                            // queued download uses that selection's cellular setting.
                            if (selection != null) {
                                downloadQueue.enqueue(
                                    dealerId = dealerId,
                                    allowCellular = selection.allowCellular,
                                    replace = false,
                                )
                            }
                        }
                        Result.success()
                    }

                    is SyncOutcome.NotSwitchedOn -> {
                        status.markWaitingNotSwitchedOn(postingId, outcome.reason)
                        Result.success()
                    }

                    // NotSetUp is stored as the same waiting state as NotSwitchedOn, with the
                    // fixed reason "not_set_up".
                    SyncOutcome.NotSetUp -> {
                        status.markWaitingNotSwitchedOn(postingId, "not_set_up")
                        Result.success()
                    }

                    is SyncOutcome.Failed -> {
                        if (outcome.retryable) {
                            status.markRetrying(postingId, outcome.reason)
                            Result.retry()
                        } else {
                            // A non-retryable failure returns success, so WorkManager stops and
                            // the car stays in the needs-attention state.
                            status.markNeedsAttention(postingId, outcome.reason)
                            Result.success()
                        }
                    }
                }
            // Clear this car's progress; failures here are ignored.
            runCatching { status.clearProgress(postingId) }
            // Returning from inside withLock releases the mutex for this car.
            return worker
        }
    }

    companion object {
        /**
         * Key for the posting id that doWork reads from its input data.
         */
        const val KEY_POSTING_ID: String = "posting_id"
    }
}
