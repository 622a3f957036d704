package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.printqueue.AddendumCaptureRequest
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi

/**
 * Save the captured add-ons, then close the sheet and confirm with the new asking price when
 * one is known.
 *
 * No signal leaves the sheet open with a retry note. A rejection leaves the row alone too and
 * shows the reason on the sheet.
 */
private suspend fun VehicleDetailViewModel.saveAddons(
    repo: AddendumRepository,
    dealerId: Long,
    postingId: Long,
    request: AddendumCaptureRequest,
    ready: AddendumSheetUi.Ready,
) {
    // Nothing below runs unless the capture succeeded; both failure branches return early.
    when (val result =
        repo.capture(
            dealerId,
            postingId,
            request.packageId,
            request.extraItemIds,
            request.addedMarkupCents,
            request.msrpOverrideCents,
            request.serviceAgreement,
        )) {
        is ApiResult.Success -> Unit
        is ApiResult.NetworkError ->
            return run {
                // Clearing saving lets the dealer retry from the same sheet.
                _addendumSheet.value =
                    ready.copy(
                        saving = false,
                        error =
                            "No signal — the add-ons weren't saved. Try again where you have a bar.",
                    )
            }
        // A rejection leaves the row alone; the dealer sees why the toggles didn't take.
        is ApiResult.HttpError ->
            return run { _addendumSheet.value = ready.copy(saving = false, error = addendumSaveMessage(result.message)) }
    }

    // When a capture already existed, the stored documents are outdated and get forgotten.
    val hadExisting = ready.existing != null ||
        (_addonsRow.value as? AddonsRowUi.Shown)?.captureExists == true ||
        printQueueStore.items.value[postingId]?.addendumCaptured == true
    if (hadExisting) {
        // A failure here must not undo a save that already went through.
        runCatching { printQueueRepository.forgetDocuments(postingId) }
    }

    // Drop the old readout until the fresh capture is in, and mark that a capture now exists.
    (_addonsRow.value as? AddonsRowUi.Shown)?.let { row ->
        _addonsRow.value = row.copy(captured = null, captureExists = true)
    }

    // Best effort — the add-ons are already saved.
    runCatching { printQueueStore.markAddendumCaptured(postingId) }

    // A failed read gives null; the sheet still closes and the toast falls back to the plain
    // message.
    val captured = runCatching { repo.captured(dealerId, postingId) }.getOrNull()
    rememberAddonCapture(captured)
    _addendumSheet.value = AddendumSheetUi.Hidden
    // captured was cleared above, so a price shows only if rememberAddonCapture filled it in
    // again.
    val asking = (_addonsRow.value as? AddonsRowUi.Shown)?.captured?.finalPriceCents
    _toast.tryEmit(if (asking != null) "Add-ons saved — asking ${formatCents(asking)}" else "Add-ons saved")
}
