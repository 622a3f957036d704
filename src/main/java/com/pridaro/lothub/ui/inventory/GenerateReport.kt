package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.inventory.report.ReportData
import com.pridaro.lothub.ui.inventory.report.ReportUiState

/**
 * Builds the report from one notes fetch; the report timestamp is taken only on success.
 */
suspend fun InventoryViewModel.generateReport(
    vehicles: List<Vehicle>,
    dealership: String,
    summary: String,
) {
    // One call for the notes of all the given vehicles' postings.
    when (val nr = notesRepository.notesForPostings(vehicles.map { it.postingId })) {
        is ApiResult.Success -> _reportState.value = ReportUiState.Ready(
            ReportData(dealership, summary, System.currentTimeMillis(), vehicles, nr.data)
        )
        is ApiResult.NetworkError ->
            _reportState.value =
                ReportUiState.Error("Couldn't load notes for the report. Check your connection and try again.")
        is ApiResult.HttpError -> {
            // Sign out only when auth is gone and no session remains; other HTTP errors are shown.
            if (nr.isAuthGone() && !authRepository.hasSession()) {
                // Idle rather than Error, since the user is being signed out.
                _reportState.value = ReportUiState.Idle
                _signedOut.tryEmit(Unit)
            } else {
                _reportState.value =
                    ReportUiState.Error("Couldn't load notes for the report — nothing was generated. Please try again.")
            }
        }
    }
}
