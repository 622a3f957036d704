/*
 * Sync hub screen state: either Empty, or Content holding a summary, rows and two video flags that
 * default to false.
 */
package com.pridaro.lothub.ui.sync

sealed interface SyncHubUiState {
    data object Empty : SyncHubUiState

    data class Content(
        val summary: SyncHubSummary,
        val rows: List<SyncHubRowUi>,
        val videoWaitingForWifi: Boolean = false,
        val hasPendingVideos: Boolean = false,
    ) : SyncHubUiState
}
