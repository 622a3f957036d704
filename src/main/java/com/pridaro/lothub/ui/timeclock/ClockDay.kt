/*
 * Holds one day's shifts, with their total minutes and optional miles, for display.
 */
package com.pridaro.lothub.ui.timeclock

import com.pridaro.lothub.data.timeclock.Shift

data class ClockDay(
    val label: String,
    val dateKey: String,
    val totalMinutes: Long,
    val miles: Int?,
    val shifts: List<Shift>,
) {
    /**
     * Whole hours, then the minutes padded to two digits: 125 minutes gives "2h 05m".
     */
    val hoursLabel: String
        get() = "${totalMinutes / 60}h ${(totalMinutes % 60).toString().padStart(2, '0')}m"
}
