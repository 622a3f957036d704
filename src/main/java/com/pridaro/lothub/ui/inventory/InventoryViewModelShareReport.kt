package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/** Fetches the share-report contacts and finishes the sheet loading state. */
internal suspend fun InventoryViewModel.loadShareReportContacts() {
    val contacts = when (val result = storeNotesRepository.contactsFor(dealerId)) {
        is ApiResult.Success -> result.data.sortedBy { it.sortOrder }
        else -> emptyList()     // on failure the sheet just shows no contacts
    }
    // isLoading clears on success and failure alike, so the sheet never stays stuck loading.
    _shareReport.value = _shareReport.value.copy(contacts = contacts, isLoading = false)
}
