/*
 * Runs the time clock page from the view model's uiState. A status card offers the punch button,
 * or only the review when a shift awaits it, and below it each recent day gets a card listing its
 * shifts. Four nullable holders each open one dialog, and each dialog clears its holder before
 * calling the view model. Dialog times are HH:mm in the device's zone; timeOnDay and timeAfter
 * turn them into epoch millis, moving an end that falls before its start onto the next day.
 */
package com.pridaro.lothub.ui.timeclock

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.Shift
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.formatMiles
import com.pridaro.lothub.ui.theme.Spacing
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The time clock: current status with the punch button, a shift awaiting review, and the shifts of
 * the recent days, each with its odometer readings and times to correct.
 */
@Composable
fun TimeClockScreen(vm: TimeClockViewModel, onBack: () -> Unit) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Each of these holds the target of one open dialog, and null means that dialog isn't shown. A
    // dialog leaves composition when its holder is cleared, so its own fields start afresh next
    // time.
    var pendingPunch by remember { mutableStateOf<PunchPrompt?>(null) }
    var mileageShift by remember { mutableStateOf<Shift?>(null) }
    var reviewing by remember { mutableStateOf<Shift?>(null) }
    var editingTimes by remember { mutableStateOf<Shift?>(null) }

    // Punches carry a location fix when location is granted; ask once when the screen opens.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Keyed on Unit, so this runs once each time the screen enters composition. The launcher's
    // callback is empty, so nothing here reacts to the user's answer.
    LaunchedEffect(Unit) {
        if (vm.locationPermissionMissing()) {
            askLocation.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    Scaffold(topBar = { LotHubTopBar(title = "Time Clock", onBack = onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = Spacing.lg).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Spacer(Modifier.height(Spacing.xs))
            state.error?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = vm::dismissError) { Text("Dismiss") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // A shift awaiting review replaces the punch button entirely, so no punch can
                    // start until the shift is reviewed. The review button itself is disabled
                    // while a punch is running.
                    val blocked = state.blockedByReview
                    if (blocked != null) {
                        Text("A shift needs review", style = MaterialTheme.typography.titleMedium)
                        Text(blocked.autoCloseExplanation ?: "A shift was closed automatically and needs checking.")
                        Text("${formatClockIso(blocked.clockInAt)} – ${formatClockIso(blocked.clockOutAt)}", style = MaterialTheme.typography.bodySmall)
                        Button(onClick = { reviewing = blocked }, enabled = !state.punching) { Text("Review shift") }
                    } else {
                        Text(
                            when (val status = state.status) {
                                is ClockStatus.ClockedIn -> "On the clock since ${formatClockIso(status.shift.clockInAt)}"
                                is ClockStatus.ClockedOut -> "Not clocked in"
                                else -> "Checking your status…"
                            },
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Miles show only when todayMiles is known. If formatMiles returns null
                        // for the value, "0 miles" is written instead.
                        val miles = state.todayMiles?.let { " · ${formatMiles(it) ?: "0 miles"}" }.orEmpty()
                        Text("Today ${formatHoursMinutes(state.todayMinutes)}$miles")
                        // The tap opens a clock-out prompt when clockedIn is true at that moment,
                        // otherwise a clock-in prompt. The button is disabled while a punch is
                        // running and while the status is ClockStatus.Unknown.
                        Button(
                            onClick = { pendingPunch = if (state.clockedIn) PunchPrompt.Out else PunchPrompt.In },
                            enabled = !state.punching && state.status !is ClockStatus.Unknown,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (state.clockedIn) "CLOCK OUT" else "CLOCK IN") }
                    }
                }
            }
            Text("Recent days", style = MaterialTheme.typography.titleSmall)
            // The empty message waits until loading has finished, so a first load doesn't flash
            // it.
            if (state.days.isEmpty() && !state.loading) {
                Text("No shifts in the last two weeks.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            state.days.forEach { day ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Spacing.lg)) {
                        val miles = day.miles?.let { " · ${formatMiles(it) ?: "0 miles"}" }.orEmpty()
                        Text("${day.label} · ${day.hoursLabel}$miles", style = MaterialTheme.typography.titleSmall)
                        day.shifts.forEach { shift ->
                            ShiftRow(
                                shift = shift,
                                onOdometer = { mileageShift = shift },
                                onEditTimes = { editingTimes = shift },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(Spacing.xl))
        }
    }

    // prompt is captured here, so the confirm handler still knows the direction after pendingPunch
    // has been cleared.
    pendingPunch?.let { prompt ->
        PunchDialog(
            prompt,
            state.maxBackdateMinutes,
            state.maxClockOutPullbackMinutes,
            state.lastOdometer,
            state.lastOdometerLabel,
            { pendingPunch = null },
            { odometer, minutes ->
                pendingPunch = null
                if (prompt == PunchPrompt.In) vm.clockIn(odometer, minutes) else vm.clockOut(odometer, minutes)
            },
        )
    }
    // The trailing lambda receives the start and end readings. It clears the holder first, then
    // passes the readings to setOdometer with the shift's id.
    mileageShift?.let { shift ->
        MileageDialog(shift, state.punching, { mileageShift = null }) { start, end ->
            mileageShift = null
            vm.setOdometer(shift.id, start, end)
        }
    }
    reviewing?.let { shift ->
        ReviewDialog(shift, onDismiss = { reviewing = null }) { endMillis, odometerEnd, note ->
            reviewing = null
            vm.reviewShift(shift.id, endMillis, odometerEnd, note)
        }
    }
    editingTimes?.let { shift ->
        EditTimesDialog(shift, onDismiss = { editingTimes = null }) { inMillis, outMillis, reason ->
            editingTimes = null
            vm.editShiftTimes(shift.id, inMillis, outMillis, reason)
        }
    }
}

@Composable
private fun ShiftRow(shift: Shift, onOdometer: () -> Unit, onEditTimes: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = Spacing.sm)) {
        // An open shift has no clock-out yet, so its end reads "now".
        val end = if (shift.isOpen) "now" else formatClockIso(shift.clockOutAt)
        // Tags keep this order and each follows " · ". An auto-closed, edited shift ends "… ·
        // closed automatically · edited"; a shift with neither tag gets no suffix.
        val marks = listOfNotNull("closed automatically".takeIf { shift.autoClosed }, "edited".takeIf { shift.wasEdited })
        Text("${formatClockIso(shift.clockInAt)} – $end" + marks.joinToString("") { " · $it" })
        Text(shift.mileageLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = onOdometer) { Text("Odometer") }
            // Only closed shifts offer time editing, since EditTimesDialog prefills its second
            // field from the clock-out.
            if (!shift.isOpen) TextButton(onClick = onEditTimes) { Text("Edit times") }
        }
    }
}

/** Resolves an auto-closed shift: the real clock-out time (unchanged keeps the recorded one), the ending odometer and a note. */
@Composable
private fun ReviewDialog(shift: Shift, onDismiss: () -> Unit, onSave: (endMillis: Long?, odometerEnd: Int?, note: String) -> Unit) {
    val inMillis = parseIsoMillis(shift.clockInAt) ?: 0L
    // This is the recorded clock-out as HH:mm, or empty when there is none or it can't be parsed.
    // It serves both as the field's starting text and as the marker for "unchanged".
    val recordedEnd = parseIsoMillis(shift.clockOutAt)?.let(::hourMinute).orEmpty()
    var endText by remember { mutableStateOf(recordedEnd) }
    var odometerText by remember { mutableStateOf(shift.odometerEnd?.toString().orEmpty()) }
    var note by remember { mutableStateOf("") }
    // Unchanged text gives null, which means the recorded end is kept. Changed text is placed
    // after clock-in, so with clock-in at 22:10 an entry of 02:30 lands on the next day. Text that
    // isn't a valid time also gives null; the Save button's check tells that case apart from
    // unchanged text.
    val endMillis = if (endText == recordedEnd) null else timeAfter(inMillis, endText)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(endMillis, odometerText.toIntOrNull(), note) },
                enabled = endText == recordedEnd || endMillis != null,
            ) { Text("Save review") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Review shift") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                Text("Clocked in at ${formatClockIso(shift.clockInAt)}.")
                TimeField(endText, { endText = it }, "Clocked out at (HH:mm)")
                OutlinedTextField(
                    value = odometerText,
                    onValueChange = { odometerText = it.filter(Char::isDigit).take(7) },
                    label = { Text("Ending odometer") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Note") }, modifier = Modifier.fillMaxWidth())
            }
        },
    )
}

/** Corrects a closed shift's clock-in and clock-out times, with the reason for the change. */
@Composable
private fun EditTimesDialog(shift: Shift, onDismiss: () -> Unit, onSave: (inMillis: Long, outMillis: Long, reason: String) -> Unit) {
    val day = parseIsoMillis(shift.clockInAt) ?: 0L
    var inText by remember { mutableStateOf(hourMinute(day)) }
    var outText by remember { mutableStateOf(parseIsoMillis(shift.clockOutAt)?.let(::hourMinute).orEmpty()) }
    var reason by remember { mutableStateOf("") }
    // The edited clock-in stays on the shift's original date; only its hour and minute change.
    val inMillis = timeOnDay(day, inText)
    // The clock-out is placed at or after the clock-in. With clock-in 21:00 and clock-out 05:00,
    // the result is 05:00 the next day; clock-out 21:00 gives the same instant on the same day.
    // The result is null when either field isn't a valid time.
    val outMillis = inMillis?.let { timeAfter(it, outText) }
    // Save is enabled only when both times parse, and the non-null assertions in its click handler
    // rely on that.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(inMillis!!, outMillis!!, reason) },
                enabled = inMillis != null && outMillis != null,
            ) { Text("Save times") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Edit shift times") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                TimeField(inText, { inText = it }, "Clocked in at (HH:mm)")
                TimeField(outText, { outText = it }, "Clocked out at (HH:mm)")
                OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth())
            }
        },
    )
}

@Composable
private fun TimeField(value: String, onChange: (String) -> Unit, label: String) {
    // Input is capped at five characters, the length of HH:mm. Whether the text is a valid time is
    // checked later, through timeOnDay.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(5)) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * This is 86,400,000 ms, added as a fixed span to move a time onto the next day.
 */
private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/**
 * Formats in the device's default zone, the same zone Calendar.getInstance uses in timeOnDay, so a
 * formatted time parses back to the same minute. Locale.US keeps the digits ASCII, which the digit
 * regex expects.
 */
private fun hourMinute(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

/** [hhmm] (local time) on [day]'s date; null when [hhmm] isn't a time. */
private fun timeOnDay(day: Long, hhmm: String): Long? {
    // Matches one or two hour digits and exactly two minute digits after trimming. "7:05" and
    // "07:05" pass; "7:5" and "7.05" don't.
    val match = Regex("""(\d{1,2}):(\d{2})""").matchEntire(hhmm.trim()) ?: return null
    val (h, m) = match.destructured.toList().map(String::toInt)
    // The regex alone would allow up to 99:99, so the range is checked here: "24:00" and "12:60"
    // both give null.
    if (h > 23 || m > 59) return null
    // Keeps the given day's local date and replaces the time of day. Seconds and milliseconds are
    // zeroed, so every result falls on a whole minute.
    return Calendar.getInstance().apply {
        timeInMillis = day
        set(Calendar.HOUR_OF_DAY, h)
        set(Calendar.MINUTE, m)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/** [hhmm] on [start]'s date, or on the next day when that is before [start]'s minute (a shift past midnight). */
private fun timeAfter(start: Long, hhmm: String): Long? =
    timeOnDay(start, hhmm)?.let { if (it < start - start % 60_000L) it + DAY_MILLIS else it }
