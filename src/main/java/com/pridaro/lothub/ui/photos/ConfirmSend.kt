package com.pridaro.lothub.ui.photos

import com.pridaro.lothub.data.photos.PhotoOrigin
import com.pridaro.lothub.data.photos.SendArrangementEntry
import com.pridaro.lothub.data.sync.SyncChangeSummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirms (Send): persists the staged carry-over order, enqueues the listing update,
 * and flips the send state to [SendUiState.Queued].
 */
internal suspend fun VehiclePhotosViewModel.confirmSend(s: VehiclePhotosUiState.Success) {
    // Carry the kept order of user-added photos forward, keyed by mediaId.
    val keptInOrder = s.keptPhotos.filter { it.origin == PhotoOrigin.NEW }
    val orderedMediaIds = keptInOrder.mapNotNull { mediaIdByFilename[it.filename] }
    // No reorder call is made when no kept user-added photo has a known mediaId.
    if (orderedMediaIds.isNotEmpty()) {
        withContext(Dispatchers.IO) { reorderStagedPhotos(orderedMediaIds) }
    }
    // User-added photos marked for removal are removed from staging.
    s.photos
        .filter { it.origin == PhotoOrigin.NEW && s.markedForRemoval.contains(it.key) }
        .forEach { removeStagedIfNew(it) }
    // The send arrangement: existing photos by server imageId, user-added photos by
    // mediaId. An existing photo without an imageId makes the arrangement invalid.
    var arrangementValid = true
    val arrangement = mutableListOf<SendArrangementEntry>()
    for (photo in s.keptPhotos) {
        when (photo.origin) {
            PhotoOrigin.EXISTING -> {
                val id = photo.imageId
                if (id.isNullOrBlank()) {
                    arrangementValid = false
                    // Stops at the first such photo. The partial list is then discarded, yet the
                    // change summary and enqueue below still run.
                    break
                }
                arrangement += SendArrangementEntry.Kept(id)
            }
            PhotoOrigin.NEW -> {
                // Photos without a known mediaId are left out.
                mediaIdByFilename[photo.filename]?.let { arrangement += SendArrangementEntry.Added(it) }
            }
        }
    }
    // Stored only when valid, along with the loaded existing image ids no longer kept.
    if (arrangementValid) {
        val keptImageIds = s.keptPhotos
            .filter { it.origin == PhotoOrigin.EXISTING }
            .mapNotNull { it.imageId }.toSet()
        // Example: loaded keys a, b, c with kept imageIds c, a give deleted [b]. Blank keys are
        // never listed.
        val deletedImageIds = s.loadedExistingKeys.filter { it.isNotBlank() && it !in keptImageIds }
        val signature = carSyncQueue.signatureOf(postingId)
        withContext(Dispatchers.IO) { storeSendArrangement(arrangement, signature, deletedImageIds) }
    }
    // Record the local change summary.
    val keptExisting = s.keptPhotos.filter { it.origin == PhotoOrigin.EXISTING }
    carSyncStatusStore.recordChange(
        postingId = postingId,
        summary = SyncChangeSummary(
            added = s.newCount,
            removed = s.removedExistingCount,
            reordered = reorderedCount(
                loadedKeys = s.loadedExistingKeys,
                keptKeysInOrder = keptExisting.map { it.key },
            ),
        ),
    )
    // Dealer id from the staged row; null when the row is missing.
    val dealerId = withContext(Dispatchers.IO) { loadDealerId() }
    // Enqueued even when the arrangement was invalid or dealerId is null.
    carSyncQueue.enqueue(postingId, dealerId)
    // Read again after the suspensions above, since the state may have changed. Only a Success
    // state is marked Queued.
    val latest = _uiState.value
    if (latest is VehiclePhotosUiState.Success) {
        _uiState.value = latest.copy(sendState = SendUiState.Queued)
    }
}
