package com.pridaro.lothub.ui.vehicledetail

/** Whether this vehicle is among the pending hub sync ids. */
internal class PendingHubStatusLoader(
    private val viewModel: VehicleDetailViewModel,
) {
    /**
     * Reads the preference once per call; later changes to it aren't observed here.
     */
    suspend fun load(): Boolean =
        viewModel.postingId in viewModel.uiPrefs.pendingHubSyncIds
}
