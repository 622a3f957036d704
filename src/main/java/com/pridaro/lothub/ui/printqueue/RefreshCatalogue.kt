package com.pridaro.lothub.ui.printqueue

import androidx.compose.runtime.MutableState

import com.pridaro.lothub.data.addendum.AddonCatalogue

/** Refresh the catalogue; keep the current one when the load fails. */
internal suspend fun refreshCatalogue(
    onCatalogueRefresh: (suspend () -> AddonCatalogue?)?,
    catalogueDelegate: MutableState<AddonCatalogue>,
) {
    // A missing loader, a thrown error or a null result all leave fresh null, keeping the current
    // catalogue.
    val fresh = onCatalogueRefresh?.let { runCatching { it() }.getOrNull() }
    if (fresh != null) catalogueDelegate.value = fresh
}
