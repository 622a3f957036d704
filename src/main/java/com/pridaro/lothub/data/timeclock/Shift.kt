package com.pridaro.lothub.data.timeclock

import com.pridaro.lothub.ui.common.formatMiles
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Shift(
    val id: String,
    @SerialName("clock_in_at") val clockInAt: String,
    @SerialName("clock_out_at") val clockOutAt: String? = null,
    @SerialName("clock_in_lat") val clockInLat: Double? = null,
    @SerialName("clock_in_lng") val clockInLng: Double? = null,
    @SerialName("clock_in_accuracy_m") val clockInAccuracyM: Double? = null,
    @SerialName("clock_out_lat") val clockOutLat: Double? = null,
    @SerialName("clock_out_lng") val clockOutLng: Double? = null,
    @SerialName("clock_out_accuracy_m") val clockOutAccuracyM: Double? = null,
    @SerialName("odometer_start") val odometerStart: Int? = null,
    @SerialName("odometer_end") val odometerEnd: Int? = null,
    @SerialName("auto_closed") val autoClosed: Boolean = false,
    @SerialName("auto_closed_reason") val autoClosedReason: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("original_clock_out_at") val originalClockOutAt: String? = null,
    val note: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("edit_count") val editCount: Int = 0,
) {
    /** True if this shift has an edit timestamp or a positive edit count. */
    val wasEdited: Boolean get() = !editedAt.isNullOrBlank() || editCount > 0
    /**
     * Openness depends only on clock-out, so missingEnd and missingBoth stay false until clock-out
     * is set.
     */
    val isOpen: Boolean get() = clockOutAt == null
    /**
     * Only auto-closed shifts need review, and a review timestamp clears the flag.
     */
    val needsReview: Boolean get() = autoClosed && reviewedAt == null

    /** True if clock-out was recorded but the end odometer is absent. */
    val missingEnd: Boolean get() = !isOpen && odometerEnd == null

    /** True if neither odometer was recorded. */
    val missingBoth: Boolean get() = !isOpen && odometerStart == null && odometerEnd == null

    /** Distance driven, never negative; null unless both odometer readings exist. */
    val miles: Int?
        get() {
            val s = odometerStart ?: return null
            val e = odometerEnd ?: return null
            // A lower end reading is shown as zero miles, e.g. start 1200 and end 1150 give 0
            // rather than -50.
            return (e - s).coerceAtLeast(0)
        }

    /**
     * Human label for the mileage on this shift, or why it's missing.
     */
    val mileageLabel: String
        get() = when {
            // miles is a computed property, so it can't be smart-cast and is read again with !!;
            // both reads agree because the odometer fields are vals.
            miles != null -> formatMiles(miles!!) ?: "0 miles"
            // Reached only when just the start reading exists, such as on a shift that is still
            // open.
            odometerStart != null -> "started at ${formatMiles(odometerStart)}"
            odometerEnd != null -> "ended at ${formatMiles(odometerEnd)}"
            else -> "miles not recorded"
        }

    /** A plain-language explanation for an auto-closed shift, or null for an unknown reason. */
    val autoCloseExplanation: String?
        get() = when (autoClosedReason) {
            "max_hours" -> "You hadn't clocked out after a full shift, so this was closed automatically."
            "nightly_sweep" -> "This was still open at the end of the night, so it was closed automatically."
            else -> null
        }
}
