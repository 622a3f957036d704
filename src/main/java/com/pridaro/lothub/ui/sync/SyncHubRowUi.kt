/*
 * Display model for one posting's row in the sync hub: its SyncState, last error, update time and
 * SyncGroup, plus optional progress and change details.
 */
package com.pridaro.lothub.ui.sync

import com.pridaro.lothub.data.sync.SyncState

/**
 * Progress and change fields default to null when not supplied, and mediaType defaults to PHOTO.
 */
data class SyncHubRowUi(
    val postingId: Long,
    val stockLabel: String,
    val subtitle: String?,
    val state: SyncState,
    val lastError: String?,
    val updatedAt: Long,
    val group: SyncGroup,
    val detail: String? = null,
    val itemsTotal: Int? = null,
    val newToUpload: Int? = null,
    val uploadedSoFar: Int? = null,
    val bytesSent: Long? = null,
    val bytesTotal: Long? = null,
    val change: com.pridaro.lothub.data.sync.SyncChangeSummary? = null,
    val mediaType: com.pridaro.lothub.ui.sync.SyncMediaType = com.pridaro.lothub.ui.sync.SyncMediaType.PHOTO,
)
