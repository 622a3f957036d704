package com.pridaro.lothub.ui.lotnotes

import com.pridaro.lothub.data.model.StoreContact
import com.pridaro.lothub.data.model.StoreNote

/**
 * State for [LotNotesScreen]: the notes and the contacts.
 *
 * Load errors are kept apart from write errors: [loadError] reports a failed load, while
 * [writeError] reports a failed write and is held separately from [notes].
 */
data class LotNotesUiState(
    val loading: Boolean = true,
    val notes: List<StoreNote> = emptyList(),
    val contacts: List<StoreContact> = emptyList(),
    val loadError: String? = null,
    val writeError: String? = null,
    val saving: Boolean = false,
)
