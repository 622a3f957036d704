package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.net.ApiResult

/**
 * Saves a capture, then invalidates cached docs, refreshes the capture record, hides the sheet and
 * toasts.
 */
private class SaveAddendumJob(
    private val repo: AddendumRepository,
    private val dealerId: Long,
    private val postingId: Long,
    private val request: AddendumCaptureRequest,
    private val ready: AddendumSheetUi.Ready,
    private val model: PrintQueueViewModel,
) {
    suspend operator fun invoke() {
        when (val result = repo.capture(
            dealerId = dealerId,
            postingId = postingId,
            packageId = request.packageId,
            extraItemIds = request.extraItemIds,
            addedMarkupCents = request.addedMarkupCents,
            msrpOverrideCents = request.msrpOverrideCents,
            serviceAgreement = request.serviceAgreement,
        )) {
            is ApiResult.Success -> Unit
            is ApiResult.NetworkError -> {
                // Failures keep the sheet open with the same input and clear isSaving so the user
                // can retry.
                model._addendumSheet.value = ready.copy(
                    isSaving = false,
                    message = "No signal — the add-ons weren't saved. Try " +
                        "again where you have a bar.",
                )
                return
            }
            is ApiResult.HttpError -> {
                model._addendumSheet.value = ready.copy(
                    isSaving = false,
                    message = model.addendumSaveMessage(result.message),
                )
                return
            }
        }
        // A new capture makes cached documents stale: forget them when
        // editing an existing capture, or when the row already had one.
        if (ready.existing == null) {
            // Read before markCaptured below, so it reflects the row as it was before this save.
            val flippedActive = model._addendumRows.value[postingId]?.let { it.captureExists } ?: false
            if (flippedActive) model.repository.forgetDocuments(postingId)
        } else {
            model.repository.forgetDocuments(postingId)
        }
        // Mark the row captured, then refresh its capture record; a failed
        // read is remembered as null.
        model.markCaptured(postingId)
        val captured = runCatching { repo.captured(dealerId, postingId) }
            .getOrNull()
        model.rememberCapture(postingId, captured)
        model._addendumSheet.value = AddendumSheetUi.Hidden
        // Read after rememberCapture; a null or unpriced capture gives the toast without a price.
        val asking = model._addendumRows.value[postingId]?.captured?.finalPriceCents
        model._toast.tryEmit(
            if (asking != null) "Add-ons saved — asking ${formatCents(asking)}"
            else "Add-ons saved",
        )
    }
}
