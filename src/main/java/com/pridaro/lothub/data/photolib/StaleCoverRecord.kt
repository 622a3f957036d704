package com.pridaro.lothub.data.photolib

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Persisted per-dealer map of stale cover entries, keyed by posting id. */
@Serializable
internal data class StaleCoverRecord(
    @SerialName("dealer_id") val dealerId: Long,
    val entries: Map<Long, String> = emptyMap(),
)
