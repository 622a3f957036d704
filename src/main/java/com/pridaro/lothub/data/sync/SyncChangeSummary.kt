package com.pridaro.lothub.data.sync

import kotlinx.serialization.Serializable

/** Sync change summary, kept as structured counts only. */
@Serializable
data class SyncChangeSummary(
    val added: Int,
    val removed: Int,
    val reordered: Int,
)
