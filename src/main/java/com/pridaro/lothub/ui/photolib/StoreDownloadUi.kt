/*
 * Closed set of per-store photo download states, so a `when` over them must handle every case.
 */
package com.pridaro.lothub.ui.photolib

sealed interface StoreDownloadUi {
    data object NotSynced : StoreDownloadUi
    data object Queued : StoreDownloadUi
    /**
     * Progress is reported as done out of total.
     */
    data class Downloading(val done: Int, val total: Int) : StoreDownloadUi
    data class Synced(
        val cars: Int,
        val photos: Int,
        val bytes: Long,
        val updatedAt: Long,
    ) : StoreDownloadUi
    data object PausedNoWifi : StoreDownloadUi
    data class Error(val message: String) : StoreDownloadUi
}
