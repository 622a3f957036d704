package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Refresh the lightweight "membership" data: Keys List ids, the notes set
 * ([noteIds]) and today-only notes subset ([notedTodayIds]), staged-photo
 * maps, and the clip-count map. All lookups run concurrently; the results
 * are applied in order and [recompute] runs once at the end.
 */
private fun InventoryViewModel.refreshMembership(scope: CoroutineScope) {
    scope.launch {
        val keyDeferred = async { loadKeyIds() }
        val noteDeferred = async { notesRepository.postingIdsWithNotes(dealerId) }
        val notedTodayDeferred = async {
            notesRepository.postingIdsWithNotesSince(dealerId, startOfTodayIso())
        }
        val stagedDeferred = async(Dispatchers.IO) {
            // Capture the loaded ids once so the counts call and the
            // latest-import lookup are made for the same postings.
            val loadedIds = loaded.map { it.postingId }
            val counts = stagedPhotoStore.countsFor(loadedIds)
            val latestAt = stagedPhotoStore.latestImportedAtFor(loadedIds)
            counts to latestAt
        }
        val clipDeferred = async { loadClipCounts() }

        // Keys and notes keep their previous values when the lookup fails.
        (keyDeferred.await() as? ApiResult.Success)?.let { keyListIds = it.data }
        (noteDeferred.await() as? ApiResult.Success)?.let { noteIds = it.data }
        // Unlike keys and notes, a failed today-only lookup clears the set instead of keeping the
        // previous entries.
        notedTodayIds = (notedTodayDeferred.await() as? ApiResult.Success)?.data ?: emptySet()
        // This result isn't wrapped in ApiResult, so an exception from the store ends this
        // coroutine before recompute runs.
        val (counts, latest) = stagedDeferred.await()
        stagedCounts = counts
        stagedLatestAt = latest

        // A failed clip lookup likewise resets to an empty map.
        clipCounts = (clipDeferred.await() as? ApiResult.Success)?.data ?: emptyMap()

        recompute()
    }
}

/**
 * Replace a single vehicle in [loaded] with a freshly-fetched copy, then
 * recompute. Keeps the existing copy when the fetch doesn't succeed.
 */
private fun InventoryViewModel.refreshVehicleCover(scope: CoroutineScope, postingId: Long) {
    scope.launch {
        val fresh = (vehiclesRepository.getVehicle(postingId) as? ApiResult.Success)?.data
            ?: return@launch
        // Reads loaded after the fetch returns, so changes made meanwhile are kept. Every matching
        // posting is replaced, and no match leaves the list unchanged.
        loaded = loaded.map { if (it.postingId == postingId) fresh else it }
        recompute()
    }
}
