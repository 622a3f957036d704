/*
 * Shows the user's stores as cards, each with a switch for keeping its photos on the phone and a
 * line for its download status. The screen collects uiState from the view model and branches on
 * Loading, Empty, Error and Success; only Success has rows, and each row is drawn by StoreSyncRow.
 * Turning a switch on calls select straight away. Turning it off only records the row in
 * pendingRemoval, which opens a confirmation dialog that calls deselect. StoreStateContent picks
 * the status text, progress bar or action button for each download state, StatusLine draws an icon
 * with text, and formatBytes renders byte counts in decimal units.
 */
package com.pridaro.lothub.ui.photolib

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Downloading
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.TypeChip
import com.pridaro.lothub.ui.common.relativeTime
import com.pridaro.lothub.ui.theme.Spacing

import java.time.Instant
import java.util.Locale

/** Offline photos: per-store keep-offline downloads. */
@Composable
fun SyncStoresScreen(
    viewModel: SyncStoresViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection is tied to the lifecycle, so updates are gathered only while the screen's
    // lifecycle is at least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Null means no dialog is shown. Being a plain remember, the pending choice survives
    // recomposition but not a configuration change.
    var pendingRemoval by remember { mutableStateOf<StoreRowUi?>(null) }

    Scaffold(
        topBar = { LotHubTopBar(title = "Offline Photos", onBack = onBack) },
        modifier = modifier.fillMaxSize(),
    ) { innerPadding ->
        when (val state = uiState) {
            is SyncStoresUiState.Loading -> {
                // The spinner is centered in the space left below the top bar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is SyncStoresUiState.Empty -> EmptyState(
                icon = Icons.Filled.CloudOff,
                title = "No stores assigned yet",
                subtitle = "Ask your admin to add you to a store, then you can keep its photos on this phone.",
                modifier = Modifier.padding(innerPadding),
            )
            is SyncStoresUiState.Error -> ErrorState(
                kind = state.kind,
                onRetry = { viewModel.load() },
                modifier = Modifier.padding(innerPadding),
            )
            is SyncStoresUiState.Success -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = Spacing.lg,
                    end = Spacing.lg,
                    top = innerPadding.calculateTopPadding() + Spacing.md,
                    bottom = Spacing.xl,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // The intro line is the first lazy item, so it scrolls away with the list instead
                // of staying pinned.
                item {
                    Text(
                        "Choose which stores to keep on this phone.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Keying by dealerId keeps each row's composition attached to its store when the
                // list changes order; LazyColumn needs the keys to be unique. Switching on selects
                // immediately, while switching off only queues the confirmation dialog.
                items(
                    items = state.rows,
                    key = { it.dealerId },
                ) { row ->
                    StoreSyncRow(
                        row = row,
                        onToggle = { on ->
                            if (on) viewModel.select(row.dealerId, row.name) else pendingRemoval = row
                        },
                        onRetry = { viewModel.retry(row.dealerId, row.name) },
                        onDownloadOnCellular = {
                            viewModel.downloadOnCellular(row.dealerId)
                        },
                    )
                }
            }
        }
    }

    // The dialog uses the row as it was when the switch was flipped. The "Frees" sentence appears
    // only if that row was Synced; for example, 2_500_000 bytes gives " Frees 3 MB.".
    pendingRemoval?.let { row ->
        val synced = row.state as? StoreDownloadUi.Synced
        // Dismissing or pressing Cancel only clears pendingRemoval and never calls the view model,
        // so the row's state and its switch stay on.
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text("Remove offline photos?") },
            text = {
                val freed = synced?.let { " Frees ${formatBytes(it.bytes)}." }.orEmpty()
                Text(
                    "Remove the downloaded photos for ${row.name}?$freed " +
                        "You can download them again later.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deselect(row.dealerId)
                        pendingRemoval = null
                    },
                    modifier = Modifier.semantics {
                        // The description names the store, so a screen reader says which store's
                        // photos the button removes.
                        contentDescription = "Remove downloaded photos for ${row.name}"
                    },
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Draws one store card: the name, an optional type chip and the switch, with the status content
 * below. It holds no state of its own and only forwards the three callbacks.
 */
@Composable
internal fun StoreSyncRow(
    row: StoreRowUi,
    onToggle: (Boolean) -> Unit,
    onRetry: () -> Unit,
    onDownloadOnCellular: () -> Unit,
) {
    // Every state except NotSynced shows the switch as on, including Queued, Downloading,
    // PausedNoWifi, Error and Synced.
    val on = row.state !is StoreDownloadUi.NotSynced
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(modifier = Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted column takes the width the switch leaves free, so a long name wraps
                // to two lines and then ellipsizes instead of pushing the switch off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        row.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null or blank type skips both the chip and its spacer, so no empty gap is
                    // left.
                    if (!row.type.isNullOrBlank()) {
                        Spacer(Modifier.height(Spacing.xs))
                        TypeChip(row.type)
                    }
                }
                Spacer(Modifier.width(Spacing.md))
                // The switch never holds its own value: it reports the requested position, and it
                // only moves once the view model changes row.state.
                Switch(
                    checked = on,
                    onCheckedChange = onToggle,
                    modifier = Modifier.semantics {
                        role = Role.Switch
                        // stateDescription and contentDescription both follow the same on flag, so
                        // the spoken hint matches the action a tap would take.
                        stateDescription = if (on) "On" else "Off"
                        contentDescription = if (on) {
                            "Keeping ${row.name} photos offline, tap to remove"
                        } else {
                            "Keep ${row.name} photos offline"
                        }
                    },
                )
            }
            Spacer(Modifier.height(Spacing.sm))
            StoreStateContent(
                state = row.state,
                onRetry = onRetry,
                onDownloadOnCellular = onDownloadOnCellular,
            )
        }
    }
}

/**
 * Maps a store's download state to its status UI. The retry and cellular callbacks are wired only
 * in the Error and PausedNoWifi branches.
 */
@Composable
private fun StoreStateContent(
    state: StoreDownloadUi,
    onRetry: () -> Unit,
    onDownloadOnCellular: () -> Unit,
) {
    when (state) {
        StoreDownloadUi.NotSynced ->
            StatusLine(icon = Icons.Filled.CloudOff, text = "Not downloaded")

        StoreDownloadUi.Queued ->
            StatusLine(icon = Icons.Filled.Schedule, text = "Waiting to start…")

        is StoreDownloadUi.Downloading -> {
            // A total of 0 means the count is unknown, so a generic label and an indeterminate bar
            // are used. For example, done 12 with total 40 gives "Downloading — 12 of 40 photos"
            // and a progress of 0.3.
            val label = if (state.total > 0) {
                "Downloading — ${state.done} of ${state.total} photos"
            } else {
                "Downloading…"
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // A polite live region makes screen readers announce changes to the label
                        // without cutting off other speech.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = label
                    },
            ) {
                // describe = false keeps StatusLine from setting its own description, leaving the
                // column's label as the one that is announced.
                StatusLine(icon = Icons.Filled.Downloading, text = label, describe = false)
                Spacer(Modifier.height(Spacing.sm))
                if (state.total > 0) {
                    // coerceIn keeps the bar within 0 to 1 even if done is greater than total.
                    LinearProgressIndicator(
                        progress = { (state.done.toFloat() / state.total.toFloat()).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }

        is StoreDownloadUi.Synced -> {
            // relativeTime receives the instant as an ISO-8601 string. A null result becomes "",
            // which hides the "Updated" line and the spoken suffix.
            val ago = relativeTime(Instant.ofEpochMilli(state.updatedAt).toString()).orEmpty()
            // For example, 1 car, 24 photos and 850_000 bytes build "1 car · 24 photos · 850 KB",
            // with singular words only when the count is exactly 1.
            val summary = buildString {
                append("${state.cars} ")
                append(if (state.cars == 1) "car" else "cars")
                append(" · ")
                append("${state.photos} ")
                append(if (state.photos == 1) "photo" else "photos")
                append(" · ${formatBytes(state.bytes)}")
            }
            Column(
                modifier = Modifier.clearAndSetSemantics {
                    contentDescription = "Downloaded: " + summary +
                        (if (ago.isNotBlank()) ", updated $ago" else "")
                },
            ) {
                StatusLine(
                    icon = Icons.Filled.CloudDone,
                    text = summary,
                    tint = MaterialTheme.colorScheme.primary,
                    describe = false,
                )
                if (ago.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        "Updated $ago",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Shown while the download is paused until Wi-Fi is available. The button lets the user
        // override the pause; the screen routes the tap to downloadOnCellular for this store.
        StoreDownloadUi.PausedNoWifi -> Column {
            StatusLine(icon = Icons.Filled.Wifi, text = "Waiting for Wi-Fi")
            Spacer(Modifier.height(Spacing.xs))
            TextButton(
                onClick = onDownloadOnCellular,
                modifier = Modifier.semantics {
                    contentDescription = "Download now using cellular data"
                },
            ) {
                Text("Download on cellular")
            }
        }

        is StoreDownloadUi.Error -> Column {
            // The message is shown exactly as the state carries it, tinted with the error color.
            StatusLine(
                icon = Icons.Filled.ErrorOutline,
                text = state.message,
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(Spacing.xs))
            // Retry goes through onRetry, which the screen wires to the view model's retry with
            // the store's id and name.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.semantics { contentDescription = "Retry download" },
            ) {
                Text("Retry")
            }
        }
    }
}

/**
 * With describe true, the row's semantics collapse into a single description equal to the text.
 * The icon is always decorative because its contentDescription is null.
 */
@Composable
private fun StatusLine(
    icon: ImageVector,
    text: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    describe: Boolean = true,
) {
    val rowModifier = if (describe) Modifier.clearAndSetSemantics { contentDescription = text } else Modifier
    Row(verticalAlignment = Alignment.CenterVertically, modifier = rowModifier) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.width(18.dp).height(18.dp),
        )
        Spacer(Modifier.width(Spacing.sm))
        // Both branches of the color expression resolve to tint, so the text always has the same
        // color as the icon.
        Text(
            text,
            color = if (tint == MaterialTheme.colorScheme.onSurfaceVariant) MaterialTheme.colorScheme.onSurfaceVariant else tint,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Uses decimal steps of 1000 rather than 1024. Locale.US fixes the decimal point, and "%.0f"
 * rounds half up: 999 gives "999 B", 1_500 gives "2 KB", and 1_234_567_890 gives "1.2 GB".
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    val kb = bytes / 1_000.0
    if (kb < 1_000.0) return String.format(Locale.US, "%.0f KB", kb)
    val mb = kb / 1_000.0
    if (mb < 1_000.0) return String.format(Locale.US, "%.0f MB", mb)
    // Gigabytes are the largest unit and are the only one shown with a decimal place.
    return String.format(Locale.US, "%.1f GB", mb / 1_000.0)
}
