package com.pridaro.lothub.data.photos

/**
 * A reserved send: a batch of entries that has not been fully sent yet.
 * [signature] identifies the selection of entries the send was reserved for.
 *
 * `uploadedIds` is the set of ids whose upload has already completed
 * during the current [sendId]'s lifetime.
 */
data class PendingSend(
    val sendId: String,
    val signature: String,
    val entries: List<PendingEntry>,
    val uploadedIds: Set<String>,
    /** Epoch millis when this send was reserved. */
    val reservedAtMillis: Long = 0L,
)
