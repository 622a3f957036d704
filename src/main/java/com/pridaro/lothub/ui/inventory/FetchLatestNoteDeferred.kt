package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.net.ApiResult

/**
 * The newest note per posting at this dealer.
 */
internal suspend fun InventoryViewModel.fetchLatestNoteDeferred(): ApiResult<Map<Long, VehicleNote>> =
    notesRepository.latestNotePerPosting(dealerId)
