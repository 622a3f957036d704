package com.pridaro.lothub.data.model

import kotlinx.serialization.Serializable

/** One quick-note preset. */
@Serializable
data class NotePreset(
    val id: String,
    val body: String,
)
