package com.pridaro.lothub.ui.inventory

/** Aggregate UI state for the quick-note surface. */
data class QuickNoteUi(
    val presets: PresetsUi = PresetsUi.Loading,
    val posting: Boolean = false,
    val error: String? = null,
)
