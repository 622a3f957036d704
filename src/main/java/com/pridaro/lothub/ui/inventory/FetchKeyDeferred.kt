package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/** Membership ids from the key list repository. */
internal suspend fun InventoryViewModel.fetchKeyDeferred(): ApiResult<Set<Long>> =
    keyListRepository.membershipIds()
