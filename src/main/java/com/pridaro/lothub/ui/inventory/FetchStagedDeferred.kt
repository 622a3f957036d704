package com.pridaro.lothub.ui.inventory

/**
 * The staged photo counts and the latest import time per loaded posting, from the staged photo store.
 */
internal fun InventoryViewModel.fetchStagedDeferred(): Pair<Map<Long, Int>, Map<Long, Long?>> {
    // One id list feeds both store lookups, so both cover the same postings.
    val ids = loaded.map { it.postingId }
    return stagedPhotoStore.countsFor(ids) to stagedPhotoStore.latestImportedAtFor(ids)
}
