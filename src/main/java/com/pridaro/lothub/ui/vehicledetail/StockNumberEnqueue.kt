package com.pridaro.lothub.ui.vehicledetail

/** Adds this vehicle to the print queue. */
internal class StockNumberEnqueue(
    private val viewModel: VehicleDetailViewModel,
) {
    suspend fun run() {
        // Keyed by postingId alone; what a repeat enqueue does is up to the repository.
        viewModel.printQueueRepository.enqueue(viewModel.postingId)
    }
}
