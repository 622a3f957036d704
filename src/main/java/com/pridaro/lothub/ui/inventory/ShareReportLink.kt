/*
 * Carries a shareable report URL with store name, filter summary and optional recipient contacts.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.StoreContact

data class ShareReportLink(
    val url: String,
    val storeName: String,
    val summary: String,
    val recipients: List<StoreContact> = emptyList(),
)
