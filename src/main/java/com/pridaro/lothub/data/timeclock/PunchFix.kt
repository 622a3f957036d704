package com.pridaro.lothub.data.timeclock

/**
 * Optional location fix attached to a punch; [accuracyM] is in meters.
 */
data class PunchFix(
    val lat: Double?,
    val lng: Double?,
    val accuracyM: Double?,
) {
    /**
     * accuracyM is not required; lat and lng alone count as a fix.
     */
    val hasFix: Boolean get() = lat != null && lng != null

    companion object {
        val NONE = PunchFix(null, null, null)
    }
}
