package com.pridaro.lothub.data.photolib

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Launches a coroutine per photo under [coroutineScope], tracking progress with [doneCount] and
 * [lastPublished] to prevent stale setProgress() calls updating the UI in the wrong order.
 */
internal suspend fun PhotoDownloadWorker.downloadAll(
    needsDownload: ArrayList<CatalogPhoto>,
    semaphore: Semaphore,
    progressMutex: Mutex,
    client: OkHttpClient,
    store: PhotoLibraryStore,
    dealerId: Long,
    postingId: Long,
    now: Long,
    doneCount: AtomicInteger,
    lastPublished: Ref.IntRef,
    total: Int,
) = coroutineScope {
    // Every photo gets a coroutine at once, and the semaphore caps how many download together. An
    // empty list returns an empty list and publishes no progress.
    needsDownload.map { photo ->
        async {
            // Results keep the order of needsDownload. A failure cancels the sibling downloads and
            // is rethrown.
            downloadAndReport(
                semaphore, progressMutex, client, store,
                dealerId, postingId, photo, now, doneCount, lastPublished, total,
            )
        }
    }.awaitAll()
}
