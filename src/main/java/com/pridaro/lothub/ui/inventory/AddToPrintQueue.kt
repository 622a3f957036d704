/*
 * Enqueues a posting for printing, and emits a sign-out signal when authorisation is gone.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

suspend fun InventoryViewModel.onAddToPrintQueue(postingId: Long) {
    val r = printQueueRepository.enqueue(postingId)
    // The signal fires only for an HTTP error with no session left.
    if (r is ApiResult.HttpError && r.isAuthGone() && !authRepository.hasSession()) {
        _signedOut.tryEmit(Unit)
    }
}
