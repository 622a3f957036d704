package com.pridaro.lothub.data.media

import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.data.video.StagedVideoClipStore

/**
 * The protection sets and the outstanding-work tally for the camera-roll purge, built from the live
 * staged + sync state.
 *
 * [evaluate] returns the tally as a plain-number [OutstandingWork]:
 *   - staged still photos               — [stagedPhotos]
 *   - staged clips and the cars they're for — [stagedVideos]
 *   - cars whose status is neither IDLE nor SYNCED — [photoStatus], [videoStatus]
 *   - cars needing attention            — [photoStatus] + [videoStatus]
 *   - unresolved capture windows        — [captureSessions]
 * A store that fails to read contributes its fallback and marks the result degraded.
 */
class CameraRollPurgeReadiness(
    private val stagedPhotos: StagedPhotoStore,
    private val stagedVideos: StagedVideoClipStore,
    private val photoStatus: CarSyncStatusStore,
    private val videoStatus: CarSyncStatusStore,
    private val captureSessions: CaptureSessionStore,
    /** Starts the photo-set upload of the cars [syncPendingPhotos] is given. */
    private val carSyncQueue: CarSyncQueue,
) {

    /** MediaStore ids of staged photos, or null when the store can't be read. */
    fun protectedPhotoMediaIds(): Set<Long>? = runCatching { stagedPhotos.allStagedMediaIds() }.getOrNull()

    /** MediaStore ids of staged clips, or null when the store can't be read. */
    fun protectedVideoMediaIds(): Set<Long>? = runCatching { stagedVideos.allStagedVideoMediaIds() }.getOrNull()

    fun evaluate(): OutstandingWork {
        var degraded = false

        // Any exception from a store sets degraded and yields the fallback, so evaluate itself
        // does not throw on a failed read.
        fun <T> read(fallback: T, block: () -> T): T =
            try {
                block()
            } catch (e: Exception) {
                degraded = true
                fallback
            }

        // This is the number of distinct staged media ids, not the number of staged rows.
        val photosStaged = read(0) { stagedPhotos.allStagedMediaIds().size }
        val clipCars = read(emptySet()) { stagedVideos.allStagedPostingIds() }
        // If allStagedPostingIds failed, clipCars is empty and this is 0. If any per-car lookup
        // throws, the whole count falls back to 0, not a partial sum.
        val clipCount = read(0) {
            var count = 0
            for (carId in clipCars) {
                // A car with no entry in the returned map adds 0.
                count += stagedVideos.countsFor(setOf(carId))[carId] ?: 0
            }
            count
        }
        val photoPending = read(emptySet()) { pendingCars(photoStatus) }
        val videoPending = read(emptySet()) { pendingCars(videoStatus) }
        // A car that needs attention in both stores is counted twice. These cars are also part of
        // the pending sets, since that state is neither IDLE nor SYNCED.
        val attention = read(0) {
            countInState(photoStatus, SyncState.NEEDS_ATTENTION) + countInState(videoStatus, SyncState.NEEDS_ATTENTION)
        }
        val openShoots = read(0) { captureSessions.unresolvedWindows().size }
        return OutstandingWork(
            photosStaged,
            clipCount,
            clipCars.size,
            photoPending.size,
            videoPending.size,
            attention,
            openShoots,
            degraded,
        )
    }

    /** Starts a photo-set upload now for each of [cars], under the store recorded in its photo status. */
    suspend fun syncPendingPhotos(cars: Set<Long>) {
        cars.forEach { carSyncQueue.enqueueNow(it, photoStatus.get(it)?.dealerId) }
    }

    /** Cars in [store] whose status is neither IDLE nor SYNCED. */
    fun pendingCars(store: CarSyncStatusStore): Set<Long> =
        store.statuses.value
            .filter { it.value.state != SyncState.IDLE && it.value.state != SyncState.SYNCED }
            .keys

    private fun countInState(store: CarSyncStatusStore, state: SyncState): Int =
        store.statuses.value.count { it.value.state == state }
}
