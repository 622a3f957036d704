package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.model.Vehicle

/** Opens the capture session for this vehicle, keyed by postingId. */
internal class CaptureSessionOpener(
    private val viewModel: VehicleDetailViewModel,
    private val vehicle: Vehicle,
) {
    suspend fun run() {
        // dealerId comes from the Vehicle passed in; the open time is the wall clock at this call.
        viewModel.captureSessionStore.openSession(
            postingId = viewModel.postingId,
            dealerId = vehicle.dealerId,
            nowMillis = System.currentTimeMillis(),
        )
    }
}
