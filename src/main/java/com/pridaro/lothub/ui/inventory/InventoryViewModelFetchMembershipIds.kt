package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/** Ids of the postings currently on the key list. */
internal suspend fun InventoryViewModel.fetchMembershipIds(): ApiResult<Set<Long>> = keyListRepository.membershipIds()
