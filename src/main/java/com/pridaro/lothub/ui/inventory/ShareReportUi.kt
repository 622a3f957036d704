/*
 * Screen state for sharing a report: progress flag, error message, and loaded store contacts.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.StoreContact

data class ShareReportUi(
    val busy: Boolean = false,
    val error: String? = null,
    val contacts: List<StoreContact> = emptyList(),
    val contactsLoading: Boolean = false,
)
