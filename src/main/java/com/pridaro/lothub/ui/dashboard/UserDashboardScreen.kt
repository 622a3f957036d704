/*
 * Builds a scrolling dashboard from two view models: today's and this week's work numbers come
 * from MyStatsViewModel, and a time clock card comes from TimeClockViewModel. Both view models'
 * uiState flows are collected into Compose state, and the private card composables only read that
 * state and report taps through lambdas. Punching and mileage edits set local dialog flags first.
 * The dialogs then call the clock view model, which reports completed punches through its
 * onPunched hook. While clocked in, a polling loop keeps refreshing the clock state so today's
 * total keeps moving.
 */
package com.pridaro.lothub.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.timeclock.ClockOutReminder
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.ui.mystats.MyStatsUiState
import com.pridaro.lothub.ui.mystats.MyStatsViewModel
import com.pridaro.lothub.ui.mystats.formatHours
import com.pridaro.lothub.ui.theme.Spacing
import com.pridaro.lothub.ui.timeclock.MileageDialog
import com.pridaro.lothub.ui.timeclock.PunchDialog
import com.pridaro.lothub.ui.timeclock.PunchPrompt
import com.pridaro.lothub.ui.timeclock.TimeClockUiState
import com.pridaro.lothub.ui.timeclock.TimeClockViewModel
import com.pridaro.lothub.ui.timeclock.formatClockIso
import kotlinx.coroutines.delay

/**
 * "Your Work" dashboard. Stacks today's numbers, this week's numbers and the
 * time clock (with a Clock In / Clock Out button right on the card).
 *
 * Tapping a stat card opens the full My Stats screen; tapping the time clock
 * header opens the Time Clock screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserDashboardScreen(
    statsViewModel: MyStatsViewModel,
    clockViewModel: TimeClockViewModel,
    onBack: () -> Unit,
    onOpenMyStats: () -> Unit,
    onOpenTimeClock: () -> Unit,
) {
    // Collection is tied to the lifecycle, so the cards stop receiving updates while the screen is
    // below STARTED and pick them up again when it returns.
    val statsState by statsViewModel.uiState.collectAsStateWithLifecycle()
    val clockState by clockViewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Schedule or cancel the clock-out reminder when a punch is made from
    // this screen.
    DisposableEffect(clockViewModel) {
        // The hook is installed on the shared view model, so a punch made from any dialog here
        // schedules the reminder on clock-in and cancels it on clock-out, using this composition's
        // context.
        clockViewModel.onPunched = { clockedIn ->
            if (clockedIn) ClockOutReminder.schedule(context) else ClockOutReminder.cancel(context)
        }
        // Resetting to a no-op on dispose keeps the view model from holding a lambda that captures
        // this screen's context after the screen leaves composition. Without it, a later punch
        // from elsewhere would still run this screen's reminder logic.
        onDispose { clockViewModel.onPunched = {} }
    }

    // Poll every 30s while clocked in so today's total keeps updating.
    LaunchedEffect(clockState.clockedIn) {
        // The effect is keyed on clockedIn. When that flips to false, the running loop is
        // cancelled, and the restarted effect sees false and ends at once. The first refresh comes
        // 30 seconds after clocking in, not immediately.
        while (clockState.clockedIn) {
            delay(30_000L)
            clockViewModel.refresh()
        }
    }

    // Punch-in/out confirmation dialog; null means no dialog is open.
    var pendingPunch by remember { mutableStateOf<PunchPrompt?>(null) }
    // Whether the editable shift's mileage dialog is open.
    var editingMileage by remember { mutableStateOf(false) }

    // The dialogs are composed after the Scaffold rather than inside it. They appear over the
    // whole screen whenever their flags are set.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Your Work") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") }
            }
        )
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad)
                .padding(horizontal = Spacing.lg)
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(Spacing.lg))
            YourWorkCard(statsState, onOpenMyStats)
            Spacer(Modifier.height(Spacing.lg))
            ThisWeekCard(statsState, onOpenMyStats)
            Spacer(Modifier.height(Spacing.lg))
            // The prompt is chosen from clockedIn at the moment of the tap. If the user is clocked
            // in, the dialog offers Out; otherwise it offers In.
            TimeClockCard(
                state = clockState,
                onOpen = onOpenTimeClock,
                onPunch = {
                    pendingPunch = if (clockState.clockedIn) PunchPrompt.Out else PunchPrompt.In
                },
                onEditMileage = { editingMileage = true },
            )
            Spacer(Modifier.height(Spacing.lg))
            Card(Modifier.fillMaxWidth()) {
                Text(
                    "Tap a card for the full details.",
                    modifier = Modifier.padding(Spacing.xl),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(Spacing.xxl))
        }
    }

    // Mileage dialog for the editable shift.
    if (editingMileage) {
        // The mileage dialog only appears while an editable shift exists. If editableShift is
        // null, nothing is shown even though editingMileage is true.
        clockState.editableShift?.let { shift ->
            MileageDialog(
                shift,
                clockState.punching,
                { editingMileage = false },
                { start, end ->
                    editingMileage = false
                    // The dialog flag is cleared before the odometer update starts. The shift id
                    // is taken from the shift captured when the dialog was composed.
                    clockViewModel.setOdometer(shift.id, start, end)
                }
            )
        }
    }

    // Punch in/out dialog, with odometer and backdating.
    pendingPunch?.let { prompt ->
        PunchDialog(
            prompt,
            clockState.maxBackdateMinutes,
            clockState.maxClockOutPullbackMinutes,
            clockState.lastOdometer,
            clockState.lastOdometerLabel,
            { pendingPunch = null },
            { odometer, backdateMinutes ->
                pendingPunch = null
                // The prompt captured by let decides the action, not the current clock state.
                // pendingPunch is cleared first, so the dialog closes before clockIn or clockOut
                // runs.
                if (prompt == PunchPrompt.In) {
                    clockViewModel.clockIn(odometer, backdateMinutes)
                } else {
                    clockViewModel.clockOut(odometer, backdateMinutes)
                }
            })
    }
}

@Composable
private fun YourWorkCard(state: MyStatsUiState, onOpen: () -> Unit) {
    // Unlike the time clock card, the whole card is the tap target for opening My Stats.
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(Spacing.xl)) {
            CardHeader("YOUR WORK · TODAY")
            // The branches are checked in order: loading wins over error, and error wins over the
            // numbers. So a stale error stays hidden while a reload is running.
            when {
                state.loading -> {
                    Spacer(Modifier.height(Spacing.md))
                    CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
                    Spacer(Modifier.height(Spacing.md))
                }
                state.error != null -> {
                    Text(
                        "Couldn't load your numbers.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    Spacer(Modifier.height(Spacing.sm))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // Only an exact count of 1 takes the singular, so 0 shows as "0 cars".
                        BigStat(state.carsToday, if (state.carsToday == 1) "car" else "cars")
                        BigStat(state.lotsToday, if (state.lotsToday == 1) "lot" else "lots")
                    }
                    Spacer(Modifier.height(Spacing.md))
                    // The per-car figure is rounded to a whole number: 7.6 becomes " · 8 per car".
                    // A null value leaves the suffix empty, giving just "42 photos".
                    val perCar = state.photosPerCarToday?.let { " · ${Math.round(it)} per car" } ?: ""
                    Text(
                        "${state.photosToday} photos$perCar",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The first-to-last time range appears only when both ends are known. Having
                    // one of them alone shows nothing.
                    if (state.firstActionToday != null && state.lastActionToday != null) {
                        Text(
                            "${state.firstActionToday}  →  ${state.lastActionToday}",
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ThisWeekCard(state: MyStatsUiState, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(Spacing.xl)) {
            // Append the week label when there is one.
            val header = if (state.weekLabel.isNotBlank()) {
                "YOUR WORK · THIS WEEK · ${state.weekLabel.uppercase()}"
            } else {
                "YOUR WORK · THIS WEEK"
            }
            // The header carries the uppercased week label, or stops at THIS WEEK when the label
            // is blank.
            CardHeader(header)
            when {
                state.loading -> {
                    Spacer(Modifier.height(Spacing.md))
                    CircularProgressIndicator(Modifier.size(24.dp).align(Alignment.CenterHorizontally), strokeWidth = 2.dp)
                    Spacer(Modifier.height(Spacing.md))
                }
                state.error != null -> {
                    Text(
                        "Couldn't load your numbers.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    Spacer(Modifier.height(Spacing.sm))
                    // Hours and miles show a dash when the time clock has no data.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // All three values are passed as strings so that hours and miles can fall
                        // back to a dash. The car count always has a value.
                        BigStatText(state.carsWeek.toString(), if (state.carsWeek == 1) "car" else "cars")
                        BigStatText(
                            state.clockedWeekSeconds?.let { formatHours(it) } ?: "—",
                            "on the clock",
                        )
                        // Miles are checked separately from hours, so miles alone can show a dash
                        // while hours show a number.
                        BigStatText(state.milesWeek?.toString() ?: "—", "miles")
                    }
                    Spacer(Modifier.height(Spacing.md))
                    val lotsLabel = if (state.lotsWeek == 1) "lot" else "lots"
                    Text(
                        "${state.photosWeek} photos · ${state.lotsWeek} $lotsLabel",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The explanation hint depends only on clockedWeekSeconds. A null milesWeek
                    // with known hours shows the dash but no hint.
                    if (state.clockedWeekSeconds == null) {
                        Spacer(Modifier.height(Spacing.xs))
                        Text(
                            "Hours and miles come from the time clock.",
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TimeClockCard(
    state: TimeClockUiState,
    onOpen: () -> Unit,
    onPunch: () -> Unit,
    onEditMileage: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Spacing.xl)) {
            // Only this header row opens the Time Clock screen. The card itself is not clickable,
            // so taps on the punch button and mileage line don't navigate.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpen),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) { CardHeader("TIME CLOCK") }
                Icon(
                    Icons.Filled.ChevronRight, "Open the time clock",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A shift awaiting review blocks punching here; the user is sent
            // to the Time Clock screen instead.
            run {
                // The run block only limits the scope of blocked. If no explanation text is
                // supplied, a fixed message is shown.
                val blocked = state.blockedByReview
                if (blocked != null) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        blocked.autoCloseExplanation
                            ?: "A shift was closed automatically and needs checking.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(Spacing.md))
                    Button(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("REVIEW IN TIME CLOCK") }
                    // Returning from the Column content stops composition of everything below.
                    // While a shift awaits review, the total, the mileage line, the punch button
                    // and the error text are all absent.
                    return@Column
                }
            }
            // Integer division and remainder split the minutes: 125 gives 2h 05m, and 59 gives 0h
            // 59m.
            Spacer(Modifier.height(Spacing.sm))
            // Today's total as hours and zero-padded minutes.
            Text(
                "${state.todayMinutes / 60}h ${(state.todayMinutes % 60).toString().padStart(2, '0')}m",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Medium,
            )
            (state.status as? ClockStatus.ClockedIn)?.shift?.clockInAt?.let { since ->
                Text(
                    "on the clock since ${formatClockIso(since)}",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Tapping the mileage line opens the mileage dialog for the
            // editable shift.
            state.editableShift?.let { shift ->
                Spacer(Modifier.height(Spacing.xs))
                // The shift's own mileage label is shown with an edit cue. The padding enlarges
                // the tap area around the text.
                Text(
                    "${shift.mileageLabel}  ·  edit",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onEditMileage)
                        .padding(vertical = Spacing.xs),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(Spacing.lg))
            // The button is disabled while a punch is in flight, which prevents a second punch
            // from a double tap. It is also disabled while the clock status is still Unknown,
            // before the clock direction is known.
            val canPunch = !state.punching && state.status !is ClockStatus.Unknown
            Button(
                onClick = onPunch,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canPunch,
                // Red while clocked in, for Clock Out.
                colors = if (state.clockedIn) ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ) else ButtonDefaults.buttonColors(),
            ) {
                // While punching, a spinner replaces the label. Otherwise the label follows
                // clockedIn, matching the prompt that onPunch will open.
                when {
                    state.punching -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    state.clockedIn -> Text("CLOCK OUT")
                    else -> Text("CLOCK IN")
                }
            }
            // The view model's error message is shown under the button in the error color, and the
            // punch controls above stay available.
            if (state.error != null) {
                Spacer(Modifier.height(Spacing.sm))
                Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * This is the shared small, muted label style for every card title on this screen.
 */
@Composable
private fun CardHeader(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/**
 * The value is already formatted text. maxLines of 1 keeps each of the three week figures on one
 * line within the SpaceEvenly row.
 */
@Composable
private fun BigStatText(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/**
 * This variant takes a raw count and uses the larger headline style for today's two figures. It
 * sets no line limit.
 */
@Composable
private fun BigStat(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Medium)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
