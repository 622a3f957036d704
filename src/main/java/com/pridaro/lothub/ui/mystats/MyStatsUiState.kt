/*
 * Holds everything the My Stats screen shows as an immutable data class, split into today and
 * this-week values; it starts with loading true, counts at zero and time and mileage fields null.
 */
package com.pridaro.lothub.ui.mystats

/** Everything the My Stats screen renders. */
data class MyStatsUiState(
    val loading: Boolean = true,
    val error: String? = null,
    // Today
    val carsToday: Int = 0,
    val lotsToday: Int = 0,
    val photosToday: Int = 0,
    val firstActionToday: String? = null,
    val lastActionToday: String? = null,
    val clockedTodaySeconds: Long? = null,
    val milesToday: Int? = null,
    // This week
    val carsWeek: Int = 0,
    val lotsWeek: Int = 0,
    val photosWeek: Int = 0,
    val clockedWeekSeconds: Long? = null,
    val milesWeek: Int? = null,
    val mileagePending: Boolean = false,
    val weekLabel: String = "",
    val avgSecondsPerCar: Long? = null,
) {
    /**
     * Computed on each read, so it follows copies with new counts; zero cars gives null instead of
     * dividing by zero, and 7 photos over 2 cars gives 3.5.
     */
    val photosPerCarToday: Double?
        get() = if (carsToday > 0) photosToday.toDouble() / carsToday else null
}
