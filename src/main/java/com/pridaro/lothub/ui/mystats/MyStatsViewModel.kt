/*
 * Loads three lists from the start of the local week in parallel and folds them into one
 * MyStatsUiState. The car records are required: if they fail, the screen shows an error. A failed
 * session load counts as no sessions, and a failed shift load leaves clocked time and miles null.
 * Today's figures are the week's lists filtered from local midnight. refresh runs on construction
 * and from the retry button. Each successful load replaces the whole state rather than merging
 * into it.
 */
package com.pridaro.lothub.ui.mystats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.model.MyCarRow
import com.pridaro.lothub.data.model.MyStatsRepository
import com.pridaro.lothub.data.model.MySessionRow
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.timeclock.Shift
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import com.pridaro.lothub.ui.timeclock.formatClockMillis
import com.pridaro.lothub.ui.timeclock.parseIsoMillis
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The signed-in photographer's numbers for today and this week (from Monday, local time): cars and
 * lots worked and photos from the staged-photo records, first and last action from those records
 * and the capture sessions, clocked time and miles from the time clock.
 */
class MyStatsViewModel(
    private val myStatsRepository: MyStatsRepository,
    private val timeClockRepository: TimeClockRepository,
) : ViewModel() {

    /**
     * Mutable only inside the view model; the screen sees the read-only uiState.
     */
    private val _uiState = MutableStateFlow(MyStatsUiState())
    val uiState: StateFlow<MyStatsUiState> = _uiState.asStateFlow()

    /**
     * Turns the week start, a local-midnight instant, into a UTC ISO string with milliseconds and
     * a literal Z, the form each repository takes as `since`.
     */
    private val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Used only for the week label: a US English month abbreviation and an unpadded day.
     */
    private val weekDayFormat = SimpleDateFormat("MMM d", Locale.US)

    init {
        refresh()
    }

    fun refresh() {
        // copy keeps the previous figures while loading; only the flags change.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Midnight today in the device's default time zone; todayStart is taken from it.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val week = (today.clone() as Calendar).apply {
                // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so (d + 5) % 7 is the number of
                // days since Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
                add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
            }
            val todayStart = today.timeInMillis
            val since = isoUtc.format(week.time)
            // All three loads start before any await, so they run concurrently within
            // viewModelScope.
            val cars = async { myStatsRepository.myCarsSince(since) }
            val sessions = async { myStatsRepository.mySessionsSince(since) }
            val shifts = async { timeClockRepository.shiftsSince(since) }
            // Any result other than ApiResult.Success becomes null here.
            val carRows = (cars.await() as? ApiResult.Success)?.data
            if (carRows == null) {
                _uiState.update { it.copy(loading = false, error = "Couldn't load your numbers.") }
                // Earlier figures stay in the state, but the screen shows only the error branch
                // while error is set.
                return@launch
            }
            val sessionRows = (sessions.await() as? ApiResult.Success)?.data.orEmpty()
            val shiftRows = (shifts.await() as? ApiResult.Success)?.data
            // A record whose createdAt does not parse counts as 0, so it counts for the week but
            // never for today.
            val carsToday = carRows.filter { (parseIsoMillis(it.createdAt) ?: 0L) >= todayStart }
            // A session counts for today by its finish time, so one opened before midnight and
            // finished after it still counts.
            val sessionsToday = sessionRows.filter { (parseIsoMillis(it.finishedAt) ?: 0L) >= todayStart }
            // Such a session adds its opening time too, so the first action can fall before
            // today's midnight.
            val actionsToday = carsToday.mapNotNull { parseIsoMillis(it.createdAt) } +
                sessionsToday.flatMap { listOfNotNull(parseIsoMillis(it.openedAt), parseIsoMillis(it.finishedAt)) }
            // Session time is summed over the whole week and feeds only the per-car average.
            val sessionSeconds = sessionRows.sumOf(::secondsOf)
            // Sunday, six days after the week's Monday; used only for the label.
            val weekEnd = (week.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
            // The average is week session seconds divided by week cars, using integer division, so
            // 3_600 seconds over 7 cars gives 514. It is null when either list is empty.
            _uiState.value = MyStatsUiState(
                loading = false,
                carsToday = carsToday.size,
                lotsToday = lots(carsToday),
                photosToday = carsToday.sumOf { it.photoCount },
                firstActionToday = actionsToday.minOrNull()?.let(::formatClockMillis),
                lastActionToday = actionsToday.maxOrNull()?.let(::formatClockMillis),
                clockedTodaySeconds = shiftRows?.let { clockedSeconds(it, todayStart) },
                milesToday = shiftRows?.let { miles(it, todayStart) },
                carsWeek = carRows.size,
                lotsWeek = lots(carRows),
                photosWeek = carRows.sumOf { it.photoCount },
                clockedWeekSeconds = shiftRows?.let { clockedSeconds(it, week.timeInMillis) },
                milesWeek = shiftRows?.let { miles(it, week.timeInMillis) },
                mileagePending = shiftRows.orEmpty().any { it.missingEnd },
                weekLabel = "${weekDayFormat.format(week.time)} – ${weekDayFormat.format(weekEnd.time)}",
                avgSecondsPerCar = if (carRows.isNotEmpty() && sessionRows.isNotEmpty()) sessionSeconds / carRows.size else null,
            )
        }
    }

    /** Distinct stores among the records. */
    private fun lots(rows: List<MyCarRow>): Int = rows.mapNotNull { it.storeId }.distinct().size

    /**
     * A session missing either timestamp adds nothing, and a finish before its start is clamped to
     * 0.
     */
    private fun secondsOf(session: MySessionRow): Long {
        val opened = parseIsoMillis(session.openedAt) ?: return 0
        val finished = parseIsoMillis(session.finishedAt) ?: return 0
        return ((finished - opened) / 1000).coerceAtLeast(0)
    }

    /** Seconds on the clock from [since] on; an open shift counts up to now. */
    private fun clockedSeconds(shifts: List<Shift>, since: Long): Long = shifts.sumOf { shift ->
        val start = maxOf(parseIsoMillis(shift.clockInAt) ?: return@sumOf 0L, since)
        // The start is clipped to since, so a shift from 23:00 yesterday to 01:00 today adds 3_600
        // seconds to today.
        val end = parseIsoMillis(shift.clockOutAt) ?: System.currentTimeMillis()
        ((end - start) / 1000).coerceAtLeast(0)
    }

    /** Miles of the shifts started from [since] on; null when none of them recorded both readings. */
    private fun miles(shifts: List<Shift>, since: Long): Int? =
        shifts.filter { (parseIsoMillis(it.clockInAt) ?: 0L) >= since }.mapNotNull { it.miles }
            .let { if (it.isEmpty()) null else it.sum() }
}
