/*
 * Shows a modal bottom sheet that loads camera details through a caller-supplied suspend function
 * and renders one of three views: a spinner, the details, or an error with a retry. The loaded
 * CameraDetailsState is kept in remembered Compose state. A counter keys the loading effect, so
 * the retry button only bumps that counter to run the load again. The details view lists the
 * device and each enhanced mode, and shows phone and app zoom ranges formatted by fmtZoom. It adds
 * a note when the phone can zoom meaningfully past the app's maximum.
 */
package com.pridaro.lothub.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Camera-details surface: a bottom sheet summarizing what the phone camera exposes (device,
 * enhanced-mode availability and zoom range) plus what this app actually uses (enhancement mode and
 * zoom range), and a note on why the two can differ.
 *
 * The sheet does not query the camera itself: [loadDetails] supplies the [CameraDetailsState] to
 * render. While it runs a loading state is shown; on error a retry button runs it again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraDetailsSheet(
    loadDetails: suspend () -> CameraDetailsState,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded false, the sheet may rest half-open before the user drags it to
    // full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Starts as Loading, so the first frame shows the spinner before loadDetails has returned
    // anything.
    var state by remember { mutableStateOf<CameraDetailsState>(CameraDetailsState.Loading) }
    // Exists only as the LaunchedEffect key. Each increment, done by the retry button, restarts
    // the load.
    var reloadNonce by remember { mutableIntStateOf(0) }

    // A change of key cancels any load still running and starts a new one. Resetting to Loading
    // first makes a retry show the spinner rather than the old error while loadDetails runs.
    LaunchedEffect(reloadNonce) {
        state = CameraDetailsState.Loading
        state = loadDetails()
    }

    // Dismiss gestures are only reported through onDismiss. This composable keeps no visibility
    // state of its own.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Copying the delegated state into a local val lets the Success branch smart-cast
            // current and pass it on.
            when (val current = state) {
                is CameraDetailsState.Loading -> DetailsLoading()
                is CameraDetailsState.Success -> DetailsSuccess(current)
                is CameraDetailsState.Error -> DetailsError { reloadNonce++ }
            }
        }
    }
}

/**
 * Full-width centred spinner with a caption. The column's content description gives assistive tech
 * one label for the loading view.
 */
@Composable
private fun DetailsLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xxl)
            .semantics { contentDescription = "Checking your camera" },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(Spacing.md))
        Text(
            text = "Checking your camera…",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun DetailsSuccess(state: CameraDetailsState.Success) {
    // Keeps only the labels of modes the phone reports as available, in list order. For example,
    // modes [Night available, HDR not] give "This phone shares: Night.", and an empty result gives
    // the standard-photos sentence.
    val availableLabels = state.modes.filter { it.available }.map { it.label }
    val summary = if (availableLabels.isEmpty()) {
        "This phone doesn't share any enhanced camera modes with apps — the app captures standard photos here."
    } else {
        "This phone shares: ${availableLabels.joinToString(", ")}."
    }

    // Scrolls on its own because a long mode list can be taller than the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Camera details",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.semantics { heading() },
        )

        // Device.
        DetailRow(label = "Device", value = state.device)

        // Enhanced modes the phone exposes.
        Text(
            text = "Enhanced modes",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Every mode gets a row whether or not it is available, so unavailable modes are still
        // listed.
        state.modes.forEach { mode ->
            DetailRow(label = mode.label, value = if (mode.available) "Available" else "Not available")
        }

        // What this build uses — the app-owned enhancement mode.
        Text(
            text = state.appEnhancementMode?.let { "This app uses: $it (when enhancement is on)" }
                ?: "This app uses: none available",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // Zoom, side by side: what the phone reports vs. what this build uses.
        val phoneZoom = state.minZoom?.let { min ->
            state.maxZoom?.let { max -> "${fmtZoom(min)} to ${fmtZoom(max)}" }
        } ?: "checking…"
        // A range is shown only when both ends are known. If either end is null the row reads
        // "checking…"; for example, min 0.6 and max 10 give "0.6x to 10x".
        val appZoom = state.appMinZoom?.let { min ->
            state.appMaxZoom?.let { max -> "${fmtZoom(min)} to ${fmtZoom(max)}" }
        } ?: "checking…"
        DetailRow(label = "Phone zoom range", value = phoneZoom)
        DetailRow(label = "In this app", value = appZoom)

        // The 0.05 margin keeps near-equal maxima from triggering the note. A phone max of 10
        // against an app max of 5 shows it, while 5.03 against 5 does not.
        val zooms = state.maxZoom != null && state.appMaxZoom != null &&
            state.maxZoom > state.appMaxZoom + 0.05f
        if (zooms) {
            // Repeats the app's maximum zoom formatted by fmtZoom. Because fmtZoom formats with
            // the default locale and trims a trailing '.' or ',', 5.0 appears as "5x" in either
            // decimal style.
            Text(
                text = "Lot Hub caps photos at ${fmtZoom(state.appMaxZoom!!)} on purpose. Your phone can zoom " +
                    "further, but past that it's just digital crop that softens close-up vehicle shots — so " +
                    "this screen stops at ${fmtZoom(state.appMaxZoom)}.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Device-support summary + the phone-vs-app disclosure.
        Text(
            text = summary,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Fixed text, shown whatever the device reports.
        Text(
            text = "This reflects what your phone exposes to apps — not everything the built-in camera can do internally.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One label/value line used for the device, the modes and the zoom ranges. The row's content
 * description joins both parts as "label: value" so they are described together.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "$label: $value" },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Keeps at least Spacing.md between label and value when the value is long.
        Spacer(Modifier.width(Spacing.md))
        // End alignment keeps the value against the right edge, including when it wraps onto more
        // lines.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * onRetry is the caller's nonce increment. Pressing it re-enters the LaunchedEffect and shows
 * Loading again.
 */
@Composable
private fun DetailsError(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xl)
            .semantics { contentDescription = "Couldn't read your camera details" },
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Camera details",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = "Couldn't read your camera details.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // defaultMinSize holds the button at least 48dp tall even if its content is smaller.
        FilledTonalButton(
            onClick = onRetry,
            modifier = Modifier.defaultMinSize(minHeight = 48.dp),
        ) {
            Text("Try again")
        }
    }
}

/** Display one zoom ratio with at most one decimal (e.g. 1.0 → "1x", 2.5 → "2.5x"). */
private fun fmtZoom(ratio: Float): String = "%.1f".format(ratio).trimEnd('0').trimEnd('.', ',') + "x"
