package com.pridaro.lothub.data.photos

/**
 * A stored plan: the arrangement entries plus the local signature of the page
 * they were built from, and the ids of removed entries ([deleted], empty by
 * default).
 */
data class StoredArrangement(
    val entries: List<SendArrangementEntry>,
    val localSignature: String,
    val deleted: List<String> = emptyList()
)
