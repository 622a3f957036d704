package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.SyncState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refreshes the vehicle cover when this vehicle's sync state changes into
 * SYNCED. The first emission only records the initial state.
 */
internal class SyncStateCollector(
    private val viewModel: VehicleDetailViewModel,
    private val first: Ref.BooleanRef,
    private val previousState: Ref.ObjectRef<SyncState?>,
) : FlowCollector<Map<Long, CarSyncStatus>> {

    override suspend fun emit(value: Map<Long, CarSyncStatus>) {
        val state = value[viewModel.postingId]?.state
        // Refresh only on a transition into SYNCED; being SYNCED at the first emission, or staying
        // SYNCED, never refreshes.
        if (!first.element && state == SyncState.SYNCED && previousState.element != SyncState.SYNCED) {
            viewModel.refreshVehicleCover()
        }
        // A missing entry is recorded as null, so a later SYNCED counts as a transition.
        previousState.element = state
        first.element = false
    }
}
