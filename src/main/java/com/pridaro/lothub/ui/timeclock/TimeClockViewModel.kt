package com.pridaro.lothub.ui.timeclock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.timeclock.ClockError
import com.pridaro.lothub.data.timeclock.ClockException
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.PunchFix
import com.pridaro.lothub.data.timeclock.PunchLocator
import com.pridaro.lothub.data.timeclock.Shift
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimeClockViewModel(
    private val repository: TimeClockRepository,
    private val locator: PunchLocator,
) : ViewModel() {

    /** Called with true after clocking in, false after clocking out. */
    var onPunched: ((Boolean) -> Unit)? = null

    private val _uiState = MutableStateFlow(TimeClockUiState())
    val uiState: StateFlow<TimeClockUiState> = _uiState.asStateFlow()

    private val isoUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Uses the device's default zone, unlike isoUtc, so shifts are grouped by local calendar day.
     * "yyyy-MM-dd" keys sort as plain strings in date order.
     */
    private val dayKeyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dayLabelFormat = SimpleDateFormat("EEEE, MMM d", Locale.US)

    init {
        refresh()
    }

    fun refresh() {
        // Clears any old error up front, so a failed load replaces the message instead of stacking
        // with it.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val status = repository.refresh()
            // Local midnight 13 days back, so the log covers today plus the 13 days before it (14
            // calendar days). It is sent as a UTC instant.
            val since = isoUtc.format(Date(startOfDay(daysAgo = 13)))
            when (val shifts = repository.shiftsSince(since)) {
                is ApiResult.Success -> {
                    // One fetch feeds the day log, today's totals, the last odometer reading and the
                    // backdate ceiling.
                    val days = groupByDay(shifts.data)
                    val todayKey = dayKeyFormat.format(Date())
                    // No shifts today leaves todayMinutes at 0 and todayMiles null.
                    val today = days.firstOrNull { it.dateKey == todayKey }
                    val reading = lastReading(shifts.data)
                    _uiState.update {
                        it.copy(
                            status = status,
                            loading = false,
                            days = days,
                            todayMinutes = today?.totalMinutes ?: 0,
                            todayMiles = today?.miles,
                            maxBackdateMinutes = backdateCeiling(shifts.data),
                            todayDateKey = todayKey,
                            lastOdometer = reading?.first,
                            lastOdometerLabel = reading?.second,
                            maxClockOutPullbackMinutes = pullbackCeiling(status),
                        )
                    }
                }
                else -> _uiState.update {
                    it.copy(status = status, loading = false, error = "Couldn't load your recent shifts.")
                }
            }
        }
    }

    /** Clock in. [odometer] is today's starting odometer (miles); [backdateMinutes] is how many minutes
     *  earlier to date the punch. Both optional. */
    fun clockIn(odometer: Int?, backdateMinutes: Int = 0) = punch(odometer = odometer, isClockIn = true, backdatePunch = backdateMinutes)

    /** Clock out. [odometer] is today's ending odometer (miles); [adjustMinutes] is how many minutes
     *  earlier to date the punch. Both optional. */
    fun clockOut(odometer: Int?, adjustMinutes: Int = 0) = punch(odometer = odometer, isClockIn = false, backdatePunch = adjustMinutes)

    private fun punch(odometer: Int?, isClockIn: Boolean, backdatePunch: Int) {
        // Blocks a second punch while one is in flight, so a double tap can't send two clock-ins.
        if (_uiState.value.punching) return
        _uiState.update { it.copy(punching = true, error = null) }
        viewModelScope.launch {
            val fix = if (locator.hasPermission()) locator.fix() else PunchFix.NONE
            val result = if (isClockIn) repository.clockIn(fix, odometer, backdatePunch)
            else repository.clockOut(fix, odometer, backdatePunch)
            result
                .onSuccess {
                    _uiState.update { it.copy(punching = false) }
                    // Fires before the follow-up refresh completes, so uiState may still show the
                    // old status at this point.
                    onPunched?.invoke(isClockIn)
                    refresh()
                }
                .onFailure { e ->
                    val err = (e as? ClockException)?.error ?: ClockError.Other(e.message ?: "Punch failed")
                    // Refreshing after a failure too lets status match the server, for example
                    // after AlreadyClockedIn. It runs first because it clears the error.
                    refresh()
                    _uiState.update { it.copy(punching = false, error = message(err)) }
                }
        }
    }

    /** Edits one shift in place. [correctedEndMillis] is the corrected end in epoch millis (clock-out fix)
     *  or null. */
    fun reviewShift(shiftId: String, correctedEndMillis: Long?, odometerEnd: Int?, note: String?) {
        _uiState.update { it.copy(punching = true, error = null) }
        viewModelScope.launch {
            val endIso = correctedEndMillis?.let { isoUtc.format(Date(it)) }
            repository.reviewShift(shiftId, endIso, odometerEnd, note)
                .onSuccess { _uiState.update { it.copy(punching = false) }; refresh() }
                .onFailure { e ->
                    val err = (e as? ClockException)?.error ?: ClockError.Other(e.message ?: "Couldn't save")
                    _uiState.update { it.copy(punching = false, error = message(err)) }
                }
        }
    }

    /** Sets one shift's starting/ending odometer reading. Either may be null. */
    fun setOdometer(shiftId: String, start: Int?, end: Int?) {
        if (_uiState.value.punching) return
        _uiState.update { it.copy(punching = true, error = null) }
        viewModelScope.launch {
            repository.setOdometer(shiftId, start, end)
                .onSuccess { _uiState.update { it.copy(punching = false) }; refresh() }
                .onFailure { e ->
                    val err = (e as? ClockException)?.error ?: ClockError.Other(e.message ?: "Couldn't save")
                    _uiState.update { it.copy(punching = false, error = err.let(::message)) }
                }
        }
    }

    /** Whether location permission is missing. */
    fun locationPermissionMissing(): Boolean = !locator.hasPermission()

    fun dismissError() = _uiState.update { it.copy(error = null) }

    /** Corrects an existing shift's clock-in and clock-out times (epoch millis) with a [reason].
     *  Sends ISO instants. */
    fun editShiftTimes(shiftId: String, clockInMillis: Long, clockOutMillis: Long, reason: String) {
        if (_uiState.value.punching) return
        _uiState.update { it.copy(punching = true, error = null) }
        viewModelScope.launch {
            val inIso = isoUtc.format(Date(clockInMillis))
            val outIso = isoUtc.format(Date(clockOutMillis))
            repository.editShiftTimes(shiftId, inIso, outIso, reason)
                .onSuccess { _uiState.update { it.copy(punching = false) }; refresh() }
                .onFailure { e ->
                    val err = (e as? ClockException)?.error ?: ClockError.Other(e.message ?: "Couldn't save")
                    _uiState.update { it.copy(punching = false, error = message(err)) }
                }
        }
    }

    private fun message(e: ClockError): String = when (e) {
        is ClockError.AlreadyClockedIn -> "You're already clocked in."
        is ClockError.NotClockedIn -> "You're not clocked in."
        is ClockError.NeedsReview -> "Review your last shift before clocking in again."
        is ClockError.OdometerBackwards -> "That ending reading is below the starting one — check the numbers."
        is ClockError.Other -> e.message
    }

    /** Groups shifts into per-day rows, newest day first. */
    private fun groupByDay(shifts: List<Shift>): List<ClockDay> =
        shifts.groupBy { s -> parseIso(s.clockInAt)?.let { dayKeyFormat.format(Date(it)) }.orEmpty() }
            .filterKeys { it.isNotBlank() }
            .map { (key, dayShifts) ->
                val total = dayShifts.sumOf(::minutesOf)
                // Null, not 0, when no shift that day recorded miles, so "no data" stays distinct
                // from zero miles.
                val miles = dayShifts.mapNotNull { it.miles }.let { if (it.isEmpty()) null else it.sum() }
                val dateLabel = parseIso(dayShifts.first().clockInAt)?.let { dayLabelFormat.format(Date(it)) } ?: key
                // This orders by the raw clockInAt string. That matches time order only while
                // every value shares one format.
                ClockDay(dateLabel, key, total, miles, dayShifts.sortedByDescending { it.clockInAt })
            }
            .sortedByDescending { it.dateKey }

    /** Minutes since the open shift's clock-in, capped at 120 and never negative; 120 when there's
     *  no open shift. */
    private fun pullbackCeiling(status: ClockStatus): Int {
        val inAt = (status as? ClockStatus.ClockedIn)?.shift?.clockInAt ?: return 120
        val startMillis = parseIso(inAt) ?: return 120
        // 60000 ms per minute. Clocked in 45 minutes ago gives 45, three hours ago gives 120, and
        // a clock-in in the future gives 0.
        return (((System.currentTimeMillis() - startMillis) / 60000L).toInt().coerceIn(0, 120))
    }

    /** The newest shift's ending odometer and the day it was recorded, or null when that shift has no
     *  ending reading. Only reads already-fetched [shifts]. */
    private fun lastReading(shifts: List<Shift>): Pair<Int, String>? {
        // A shift with an unparseable clockInAt ranks as epoch 0, so it is chosen only if no other
        // shift parses.
        val last = shifts.maxByOrNull { parseIso(it.clockInAt) ?: 0L } ?: return null
        // Only the newest shift counts. If it has no ending reading, the result is null even when
        // an older shift has one.
        val end = last.odometerEnd ?: return null
        val at = parseIso(last.clockOutAt ?: last.clockInAt) ?: return null
        return end to dayLabelFormat.format(Date(at))
    }

    /** Minutes since the most recent clock-out, capped at 120 and never negative; 120 when no shift
     *  has ended. Only reads already-fetched [shifts]. */
    private fun backdateCeiling(shifts: List<Shift>): Int {
        val lastClockOut = shifts.mapNotNull { parseIso(it.clockOutAt) }.maxOrNull()
            ?: return 120
        // The clamp runs on the Long before toInt, so a very old clock-out still yields 120. A
        // clock-out 30.5 minutes ago gives 30.
        return (((System.currentTimeMillis() - lastClockOut) / 60000L).coerceIn(0L, 120L)).toInt()
    }

    /** Worked minutes for a shift; an open shift counts up to now, never a negative span. */
    private fun minutesOf(shift: Shift): Long {
        val start = parseIso(shift.clockInAt) ?: return 0
        val end = shift.clockOutAt?.let(::parseIso) ?: System.currentTimeMillis()
        // Integer division floors, so 89 seconds counts as 1 minute. A clock-out before clock-in
        // counts as 0.
        return ((end - start) / 60000).coerceAtLeast(0)
    }

    private fun startOfDay(daysAgo: Int): Long {
        val cal = java.util.Calendar.getInstance().apply {
            add(java.util.Calendar.DAY_OF_YEAR, -daysAgo)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    // Parses ISO-8601 timestamps ('…Z' or '…+00:00', optional fractional seconds) into epoch millis;
    // null when blank or unparseable.
    private fun parseIso(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return try {
            // Normalization assumes every timestamp is UTC. "12:00:00.681+00:00" becomes
            // "12:00:00Z", and a value with no zone suffix gets "Z" appended, so it is also read
            // as UTC. Precision is whole seconds.
            val normalized = value.trim()
                .replace(Regex("\\.\\d+"), "")          // drop fractional seconds: ".681" -> ""
                .replace(Regex("\\+00:00$"), "Z")       // normalize UTC offset: "+00:00" -> "Z"
                .let { if (it.endsWith("Z")) it else "$it" + "Z" }
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(normalized)?.time
        } catch (e: Exception) {
            null
        }
    }
}
