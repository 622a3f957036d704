package com.pridaro.lothub.data.photolib

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.net.ApiResult
import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a dealer location's vehicle photos into the on-device photo library.
 * Incremental: it walks the catalog and only fetches a photo when its
 * (storage_path, sha256) pair changed since the locally-cached copy was recorded, or when the
 * file is missing on disk. Unchanged photos are kept untouched. Photos that the catalog no
 * longer lists are deleted.
 *
 * Stores the **thumbnail** rendition only.
 *
 * Updates roll-up progress via [setProgress] (`done`/`total` Data keys) so the screen can
 * render a determinate progress bar while a run is in flight.
 */
class PhotoDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val dealerId = inputData.getLong(KEY_DEALER_ID, -1L)
        // A missing or non-positive id ends with success, so WorkManager does not keep retrying
        // work that cannot proceed.
        if (dealerId <= 0L) return Result.success()

        val c = (applicationContext as LotHubApp).container
        val store = c.syncedStoresStore
        val photoIndex = c.photoLibraryIndexStore
        val photoFiles = c.photoLibraryStore
        val catalog = c.vehicleImagesCatalogSource
        val staleCovers = c.staleCoversStore

        // A store that is not selected is left untouched, including its cached files and index.
        if (!store.isSelected(dealerId)) return Result.success()

        val photos = when (val r = catalog.listForStore(dealerId)) {
            is ApiResult.Success -> r.data
            is ApiResult.NetworkError -> return Result.retry()
            is ApiResult.HttpError -> {
                if (r.code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    r.code == HttpURLConnection.HTTP_FORBIDDEN
                ) {
                    // Auth failed: mark the store and stop without retrying.
                    store.markError(dealerId, "auth")
                    return Result.success()
                }
                // Any other HTTP status, such as 404 or 500, is retried, unlike 401 and 403.
                return Result.retry()
            }
        }

        // One timestamp is shared by every record written in this run.
        val now = System.currentTimeMillis()
        val existingManifest = photoIndex.manifest(dealerId)
        val existingCars = existingManifest?.cars.orEmpty()
        val grouped = photos.groupBy { it.postingId }

        // Reused photos count toward total too, and they are added to done right away below.
        val total = photos.size
        val completed = AtomicInteger(0)
        var lastProgressPublished = 0
        val progressMutex = Mutex()
        setProgress(
            Data.Builder()
                .putInt(KEY_DONE, 0)
                .putInt(KEY_TOTAL, total)
                .build(),
        )

        var totalPhotos = 0
        var totalBytes = 0L
        var attemptedDownloads = 0

        // One client for the whole run; its dispatcher caps concurrent requests.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .dispatcher(
                Dispatcher().apply {
                    maxRequests = DOWNLOAD_CONCURRENCY
                    // OkHttp's per-host default is lower than this. Thumbnails that share a host
                    // would otherwise run fewer than DOWNLOAD_CONCURRENCY at a time.
                    maxRequestsPerHost = DOWNLOAD_CONCURRENCY
                },
            )
            .build()
        // This bounds how many downloads run at once, and so how many thumbnail byte arrays are
        // held in memory before being written.
        val semaphore = Semaphore(DOWNLOAD_CONCURRENCY)

        try {
            for ((postingId, vehiclePhotos) in grouped) {
                val existingCar = existingCars[postingId]
                // If imageIds repeat, associateBy keeps the last entry.
                val existingByImageId = existingCar?.associateBy { it.imageId }.orEmpty()

                // Reuse the local copy when storage_path and sha256 match and the file is
                // still on disk.
                val reused = ArrayList<LocalPhoto>(vehiclePhotos.size)
                val toDownload = ArrayList<CatalogPhoto>(vehiclePhotos.size)
                for (p in vehiclePhotos) {
                    val cached = existingByImageId[p.imageId]
                    if (cached != null &&
                        cached.storagePath == p.storagePath &&
                        cached.sha256 == p.sha256 &&
                        photoFiles.exists(dealerId, postingId, p.imageId)
                    ) {
                        reused += cached
                    } else {
                        toDownload += p
                    }
                }
                // This counts photos that needed fetching, not photos that were stored.
                attemptedDownloads += toDownload.size
                // Publish the reused count right away so progress reflects photos already on disk.
                if (reused.isNotEmpty()) {
                    // The increment and the publish happen under one lock, so the published done
                    // value never goes backwards.
                    progressMutex.withLock {
                        val newCompleted = completed.addAndGet(reused.size)
                        if (newCompleted > lastProgressPublished) {
                            lastProgressPublished = newCompleted
                            setProgress(
                                Data.Builder()
                                    .putInt(KEY_DONE, newCompleted)
                                    .putInt(KEY_TOTAL, total)
                                    .build(),
                            )
                        }
                    }
                }

                // Any RetryableDownloadFailure cancels the sibling downloads, which also cancels
                // their OkHttp calls, and leaves this scope before this posting is upserted.
                // Postings handled earlier in the loop keep their index entries, so a retry reuses
                // them.
                val gotten = coroutineScope {
                    toDownload.map { p ->
                        async {
                            semaphore.withPermit {
                                downloadOnePhoto(httpClient, photoFiles, dealerId, postingId, p, now)
                            }.also {
                                progressMutex.withLock {
                                    val newCompleted = completed.incrementAndGet()
                                    if (newCompleted > lastProgressPublished) {
                                        lastProgressPublished = newCompleted
                                        setProgress(
                                            Data.Builder()
                                                .putInt(KEY_DONE, newCompleted)
                                                .putInt(KEY_TOTAL, total)
                                                .build(),
                                        )
                                    }
                                }
                            }
                        }
                    }.awaitAll()
                }.filterNotNull()

                val merged = reused + gotten

                // Delete files of photos the catalog no longer lists.
                val catalogImageIds = vehiclePhotos.asSequence().map { it.imageId }.toHashSet()
                for (cached in existingByImageId.values) {
                    if (cached.imageId !in catalogImageIds) {
                        photoFiles.delete(dealerId, postingId, cached.imageId)
                    }
                }
                photoIndex.upsertCar(dealerId, postingId, merged, now)
                totalPhotos += merged.size
                totalBytes += merged.sumOf { it.bytes }

                // If this posting's cover was flagged stale and the new cover (lowest position)
                // matches the expected image, clear the flag.
                if (staleCovers.isStale(dealerId, postingId)) {
                    val expectedManualImageId = staleCovers.expectedCoverImageId(dealerId, postingId)
                    // Ties on position resolve to the first photo in merged. An empty merged gives
                    // null, so the flag stays set.
                    val newAutoCoverImageId = merged.minByOrNull { it.position }?.imageId
                    if (expectedManualImageId != null &&
                        expectedManualImageId == newAutoCoverImageId
                    ) {
                        staleCovers.clearOne(dealerId, postingId)
                    }
                }
            }
        } catch (e: RetryableDownloadFailure) {
            return Result.retry()
        }

        // Drop cached entries for vehicles no longer in the catalog.
        val catalogPostingIds = grouped.keys
        // This step runs only after every listed posting succeeded. A retry leaves dropped
        // postings in place until a later full pass.
        for (removedPostingId in existingCars.keys.filter { it !in catalogPostingIds }) {
            existingCars[removedPostingId]?.forEach { photoFiles.delete(dealerId, removedPostingId, it.imageId) }
            photoIndex.upsertCar(dealerId, removedPostingId, emptyList(), now)
        }

        // Photos were due for download but none ended up stored: record the error.
        if (attemptedDownloads > 0 && totalPhotos == 0) {
            store.markError(dealerId, "no_photos")
            return Result.success()
        }

        // Snap progress bar to total so the screen sees 100%.
        progressMutex.withLock {
            lastProgressPublished = total
            setProgress(
                Data.Builder()
                    .putInt(KEY_DONE, total)
                    .putInt(KEY_TOTAL, total)
                    .build(),
            )
        }

        store.markSynced(
            dealerId,
            grouped.values.count { it.isNotEmpty() },
            totalPhotos,
            totalBytes,
        )
        return Result.success()
    }

    /**
     * Download one vehicle photo's thumbnail and hand it to [PhotoLibraryStore].
     * Returns null when no body was received for the photo.
     */
    internal suspend fun downloadOnePhoto(
        client: OkHttpClient,
        files: PhotoLibraryStore,
        dealerId: Long,
        postingId: Long,
        photo: CatalogPhoto,
        now: Long,
    ): LocalPhoto? = withContext(Dispatchers.IO) {
        val bytes = try {
            downloadBytes(client, photo.thumbnailUrl)
        } catch (e: IOException) {
            // Propagate so the worker retries.
            throw RetryableDownloadFailure(e)
        } ?: return@withContext null

        // Any write failure retries the whole run, the same as a network failure.
        val saved = try {
            files.write(dealerId, postingId, photo.imageId, bytes)
        } catch (e: Exception) {
            throw RetryableDownloadFailure(e)
        }
        LocalPhoto(
            photo.imageId,
            postingId,
            photo.position,
            photo.storageBucket,
            photo.storagePath,
            photo.thumbnailUrl,
            photo.sha256,
            saved.absolutePath,
            bytes.size.toLong(),
            now,
        )
    }

    private suspend fun downloadBytes(client: OkHttpClient, url: String): ByteArray? =
        suspendCancellableCoroutine { cont ->
            val request = Request.Builder().url(url).get().build()
            val call = client.newCall(request)
            // Without this, a cancelled coroutine would leave its request running and holding a
            // dispatcher slot.
            cont.invokeOnCancellation { call.cancel() }
            // A non-2xx status resolves to null, so the photo is skipped rather than retried.
            call.enqueue(ResponseCallback(cont))
        }

    /**
     * This is private, so only downloadOnePhoto's wrapped IO and write failures map to
     * Result.retry.
     */
    private class RetryableDownloadFailure(cause: Throwable) : Exception(cause)

    companion object {
        const val KEY_DEALER_ID = "dealer_id"
        const val KEY_DONE = "done"
        const val KEY_TOTAL = "total"

        // Caps parallel photo downloads and OkHttp's concurrent requests.
        const val DOWNLOAD_CONCURRENCY = 8
    }
}
