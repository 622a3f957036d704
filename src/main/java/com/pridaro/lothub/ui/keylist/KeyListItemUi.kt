package com.pridaro.lothub.ui.keylist

import com.pridaro.lothub.data.model.Vehicle

/**
 * One key-list row projected for the UI, together with the (possibly null)
 * [vehicle] it refers to.
 */
data class KeyListItemUi(
    val id: String,
    val postingId: Long,
    val collected: Boolean,
    val createdAt: String?,
    val stockNumber: String?,
    val title: String,
    val dealerId: Long?,
    val storeName: String?,
    val thumbnailUrl: String?,
    val vehicle: Vehicle?,
)
