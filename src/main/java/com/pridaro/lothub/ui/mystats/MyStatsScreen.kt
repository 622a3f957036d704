/*
 * Renders the stats state as one of three exclusive views: a spinner while loading, the error text
 * with a retry button, or the scrolling Today and This week cards. The state is collected with
 * collectAsStateWithLifecycle, so collection pauses while the lifecycle is below started. The week
 * card receives the State object itself rather than the snapshot. Any figure the view model left
 * null, such as clocked time or miles after a failed time-clock load, shows as a dash.
 */
package com.pridaro.lothub.ui.mystats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/** My Stats: today's numbers, then this week's (the card body in [MyStatsCardContent]). */
@Composable
fun MyStatsScreen(vm: MyStatsViewModel, onBack: () -> Unit) {
    // Kept as a State rather than unwrapped at once, because MyStatsCardContent takes the State
    // object while the rest of the screen reads the snapshot in s.
    val state = vm.uiState.collectAsStateWithLifecycle()
    val s = state.value
    Scaffold(topBar = { LotHubTopBar(title = "My Stats", onBack = onBack) }) { pad ->
        when {
            // Loading is tested before error, but refresh sets loading and clears error in one
            // update, so the two never compete.
            s.loading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            s.error != null -> Column(
                Modifier.fillMaxSize().padding(pad),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(s.error)
                // The retry calls refresh, which clears the error and sets loading, so the spinner
                // replaces this view until the next result lands.
                TextButton(onClick = vm::refresh) { Text("Try again") }
            }
            else -> Column(
                Modifier.fillMaxSize().padding(pad).padding(horizontal = Spacing.lg).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            ) {
                // With spacedBy, this spacer adds one extra gap of Spacing.lg plus Spacing.xs
                // above the first heading.
                Spacer(Modifier.height(Spacing.xs))
                Text("Today", style = MaterialTheme.typography.titleMedium)
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Spacing.xl)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            // Only exactly 1 takes the singular, so 0 reads "0 cars"; photos are
                            // always plural.
                            BigNumber(s.carsToday.toString(), if (s.carsToday == 1) "car" else "cars", bold = true)
                            BigNumber(s.lotsToday.toString(), if (s.lotsToday == 1) "lot" else "lots", bold = true)
                            BigNumber(s.photosToday.toString(), "photos", bold = true)
                        }
                        Spacer(Modifier.height(Spacing.lg))
                        StatLine("First action", s.firstActionToday ?: "—")
                        StatLine("Last action", s.lastActionToday ?: "—")
                        // formatHours drops leftover seconds, so 5_430 seconds (90 whole minutes)
                        // shows as "1h 30m".
                        StatLine("On the clock", s.clockedTodaySeconds?.let { formatHours(it) } ?: "—")
                        // Null both when the shift load failed and when no shift started today
                        // recorded miles.
                        StatLine("Miles", s.milesToday?.toString() ?: "—")
                    }
                }
                // A blank week label drops the separator and shows the plain heading.
                Text(if (s.weekLabel.isNotBlank()) "This week · ${s.weekLabel}" else "This week", style = MaterialTheme.typography.titleMedium)
                // The card body gets the State, not s, so it reads the same flow on its own.
                Card(Modifier.fillMaxWidth()) { MyStatsCardContent(state) }
                // True when any shift since the week start has missingEnd set, so miles above may
                // undercount.
                if (s.mileagePending) {
                    Text(
                        "Some shifts are missing an ending odometer reading.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(Spacing.xl))
            }
        }
    }
}

/** A large figure over its label; [bold] sets the figure's weight. */
@Composable
fun BigNumber(value: String, label: String, bold: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // maxLines = 1 keeps a long figure from wrapping and pushing the other columns apart.
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

/** One "label … value" line. */
@Composable
fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.xs)) {
        // weight(1f) lets the label take the spare width, which pushes the value to the right
        // edge.
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}
