package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/**
 * The postings at this dealer with a note written since the start of today.
 */
internal suspend fun InventoryViewModel.fetchNotedTodayDeferred(): ApiResult<Set<Long>> =
    notesRepository.postingIdsWithNotesSince(dealerId, startOfTodayIso())
