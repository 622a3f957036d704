package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/**
 * The postings with a note at this dealer.
 */
internal suspend fun InventoryViewModel.fetchNoteDeferred(): ApiResult<Set<Long>> =
    notesRepository.postingIdsWithNotes(dealerId)
