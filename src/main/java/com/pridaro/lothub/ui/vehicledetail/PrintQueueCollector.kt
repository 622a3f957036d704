package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.printqueue.PrintQueueItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks print-queue membership so the loaded UI state reflects it, also when
 * the queue changes while the screen is open.
 */
internal class PrintQueueCollector(
    private val viewModel: VehicleDetailViewModel,
) : FlowCollector<Map<Long, PrintQueueItem>> {

    /**
     * Queue changes arriving before the state is Success are dropped; the flag then waits for the
     * next emission.
     */
    override suspend fun emit(value: Map<Long, PrintQueueItem>) {
        val current = viewModel._uiState.value as? VehicleDetailUiState.Success ?: return
        val queued = viewModel.postingId in value
        // Write only when membership actually changed.
        if (current.inPrintQueue != queued) {
            viewModel._uiState.value = current.copy(inPrintQueue = queued)
        }
    }
}
