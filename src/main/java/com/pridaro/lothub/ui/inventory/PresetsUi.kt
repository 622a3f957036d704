package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.NotePreset

/** Three-state machine for the quick-note presets. */
sealed interface PresetsUi {
    data object Loading : PresetsUi
    data object Error : PresetsUi
    /**
     * An empty presets list still counts as Success, not Loading.
     */
    data class Success(val presets: List<NotePreset>) : PresetsUi
}
