package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.ui.common.ErrorKind

/**
 * Sealed, so every exhaustive `when` over this state must handle any case added here.
 */
sealed interface InventoryUiState {
    data object Loading : InventoryUiState
    /**
     * Carries the same filters, total and photoCountMax as Success, so these stay available when
     * nothing matches.
     */
    data class Empty(
        val reason: EmptyReason,
        val filters: InventoryFilters,
        val total: Int,
        val photoCountMax: Int,
    ) : InventoryUiState
    data class Error(val kind: ErrorKind) : InventoryUiState
    /**
     * The per-posting sets and maps default to empty; a postingId absent from one simply has no
     * entry there.
     */
    data class Success(
        val all: List<Vehicle>,
        val filters: InventoryFilters,
        val visible: List<Vehicle>,
        val total: Int,
        val photoCountMax: Int,
        val isRefreshing: Boolean = false,
        /**
         * Set of postingIds on the key list.
         */
        val keyListIds: Set<Long> = emptySet(),
        /**
         * Set of postingIds that have at least one note.
         */
        val noteIds: Set<Long> = emptySet(),
        /**
         * Most recent note for each noted vehicle, keyed by postingId.
         */
        val latestNotes: Map<Long, com.pridaro.lothub.data.model.VehicleNote> = emptyMap(),
        /**
         * Set of postingIds that have a note posted today.
         */
        val notedTodayIds: Set<Long> = emptySet(),
        /**
         * Number of staged clips per postingId.
         */
        val stagedCounts: Map<Long, Int> = emptyMap(),
        /**
         * Number of clips per postingId.
         */
        val clipCounts: Map<Long, Int> = emptyMap(),
        /**
         * Car-sync status per postingId.
         */
        val syncStatuses: Map<Long, CarSyncStatus> = emptyMap(),
    ) : InventoryUiState
}
