package com.pridaro.lothub.ui.inventory.report

import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehicleNote

/**
 * The payload a report is built from.
 */
data class ReportData(
    /** Dealership name shown on the report. */
    val dealership: String,
    /** Human-readable line describing active filters + sort, or "All vehicles". */
    val filterSummary: String,
    /** Epoch millis at the moment the report was generated. */
    val generatedAtEpochMillis: Long,
    /** Vehicles in the report. */
    val vehicles: List<Vehicle>,
    /** Notes keyed by postingId. */
    val notesByPosting: Map<Long, List<VehicleNote>>,
) {
    /**
     * A posting with no entry in notesByPosting gets an empty list, so callers never handle null.
     */
    fun notesFor(v: Vehicle): List<VehicleNote> = notesByPosting[v.postingId].orEmpty()
}
