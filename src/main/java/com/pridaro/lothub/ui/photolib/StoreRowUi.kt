/*
 * One store's list row: its id, name, optional type, download state and cellular flag.
 */
package com.pridaro.lothub.ui.photolib

data class StoreRowUi(
    val dealerId: Long,
    val name: String,
    val type: String?,
    val state: StoreDownloadUi,
    val allowCellular: Boolean,
)
