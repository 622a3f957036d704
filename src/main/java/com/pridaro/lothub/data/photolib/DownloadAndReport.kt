package com.pridaro.lothub.data.photolib

import androidx.work.workDataOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Acquires [semaphore], delegates to [downloadOnePhoto], bumps the completed counter, and
 * publishes progress if it is the highest count seen so far.
 *
 * [progressMutex] serialises the read-compare-write on [lastPublished] so that even when several
 * coroutines finish at nearly the same time, the published count only ever increases.
 */
internal suspend fun PhotoDownloadWorker.downloadAndReport(
    semaphore: Semaphore,
    progressMutex: Mutex,
    client: OkHttpClient,
    store: PhotoLibraryStore,
    dealerId: Long,
    postingId: Long,
    photo: CatalogPhoto,
    now: Long,
    doneCount: AtomicInteger,
    lastPublished: Ref.IntRef,
    total: Int,
): LocalPhoto? {
    // The permit covers only the download and is released before progress is published, so a slow
    // publish does not hold back other downloads.
    val result = semaphore.withPermit {
        downloadOnePhoto(client, store, dealerId, postingId, photo, now)
    }
    // Serialise the read-compare-write on lastPublished so a larger count cannot be
    // overwritten by a stale snapshot when two completions land at the same time.
    progressMutex.withLock {
        // A download that throws never reaches this point, so only finished photos are counted.
        val done = doneCount.incrementAndGet()
        // lastPublished is only ever mutated inside progressMutex, so no volatile is needed.
        if (done > lastPublished.element) {
            lastPublished.element = done
            // Publishing inside the lock keeps updates in order, e.g. done=3 then done=4 of
            // total=10.
            setProgress(
                workDataOf(
                    "done" to done,
                    "total" to total,
                ),
            )
        }
    }
    return result
}
