package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.AddonItem
import com.pridaro.lothub.data.addendum.AddonPackage

/**
 * Addons row. The catalogue is read first and decides whether the row shows at
 * all; a failed read counts as nothing for sale. The captured addendum is then
 * read and remembered; a failed read is remembered as null.
 */
internal class LoadAddonsAction(
    private val viewModel: VehicleDetailViewModel,
    private val hubEmittedAddendum: Boolean,
    private val previous: AddonsRowUi.Shown?,
    private val knownCaptured: Boolean,
    private val repo: AddendumRepository,
    private val dealerId: Long?,
) {
    suspend fun run() {
        // A null dealerId throws inside runCatching, so it counts as a failed read with no
        // catalogue.
        val catalogue = runCatching { repo.catalogue(dealerId!!) }.getOrNull()
        val hasAddons = catalogue?.let {
            it.packages.any(AddonPackage::active) ||
                it.items.any(AddonItem::active)
        } == true

        // Hide only when no addendum was emitted, nothing is for sale and no row was shown before.
        if (!hubEmittedAddendum && !hasAddons && previous == null) {
            viewModel._addonsRow.value = AddonsRowUi.Hidden
            return
        }

        // Fields of the previous row are kept; only the first positional field is set true.
        val base = previous ?: AddonsRowUi.Shown()
        // A capture already known on the previous row stays known.
        val known = knownCaptured || (previous?.captureExists == true)
        viewModel._addonsRow.value = base.copy(
            true,
            captureExists = known,
        )

        // Runs after the row is already shown; a null dealerId or failed read remembers null.
        val capture = runCatching { repo.captured(dealerId!!, viewModel.postingId) }.getOrNull()
        viewModel.rememberAddonCapture(capture)
    }
}
