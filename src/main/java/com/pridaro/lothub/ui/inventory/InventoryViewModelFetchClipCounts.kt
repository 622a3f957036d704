package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/** Active clip counts for the whole store in a single call. */
internal suspend fun InventoryViewModel.fetchClipCounts(): ApiResult<Map<Long, Int>> =
    vehiclesRepository.fetchActiveClipCounts(dealerId)
