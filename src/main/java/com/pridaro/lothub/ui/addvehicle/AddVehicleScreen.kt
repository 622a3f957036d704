/*
 * Drives the add-to-inventory flow by reading the phase from the view model's collected UI state
 * and drawing one matching sub-screen for it. User actions go straight back to the view model as
 * method references, and the view model answers by moving the phase on. A separate local flag,
 * outside that phase switch, decides whether the manual VIN dialog is shown over the scanner. The
 * dialog closes only when the view model accepts the typed VIN. The three result screens share one
 * icon-and-title layout and, where a vehicle is known, one card of its decoded fields.
 */
package com.pridaro.lothub.ui.addvehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.model.ManualVehicleRow
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Add-to-inventory flow: walks the phases from [AddVehicleViewModel]:
 *
 *  1. [AddVehiclePhase.CaptureVin] — camera scan or manual VIN entry.
 *  2. [AddVehiclePhase.EnterDetails] — review the scanned VIN, then stock number, mileage
 *     and condition.
 *  3. [AddVehiclePhase.Submitting] — the add is in progress.
 *  4. [AddVehiclePhase.Added] / [AddVehiclePhase.AlreadyInInventory] / [AddVehiclePhase.Failed].
 */
@Composable
fun AddVehicleScreen(
    viewModel: AddVehicleViewModel,
    /** Open the freshly added (or already existing) vehicle by its posting id and display title. */
    onViewVehicle: (postingId: Long, title: String) -> Unit,
    /** Leave the add flow and return to the inventory. */
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started; each
    // new state recomposes the whole flow.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept in composition rather than in the view model, so the dialog's open state is not part of
    // the phase. It only opens from the scanner's manual-entry callback.
    var showManualEntry by remember { mutableStateOf(false) }

    // Only the two success-style phases get their own top-bar title. Submitting and Failed fall
    // through to "Add vehicle", the same as the capture and details phases.
    val title = when (uiState.phase) {
        is AddVehiclePhase.Added -> "Vehicle added"
        is AddVehiclePhase.AlreadyInInventory -> "Already in inventory"
        else -> "Add vehicle"
    }

    // The top bar's back action always calls onDone, whatever the phase, so back leaves the whole
    // flow rather than stepping back one phase.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            LotHubTopBar(title = title, onBack = onDone)
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // `phase` is a local val so Kotlin smart-casts it after each `is` check (the
            // delegated `uiState` getter can't smart-cast, which is why this re-reads through a val).
            val phase = uiState.phase
            // The when has no else branch, so every phase must be handled here. A new phase type
            // in the sealed hierarchy becomes a compile error at this point.
            when (phase) {
                is AddVehiclePhase.CaptureVin -> VinScanner(
                    onVinScanned = viewModel::onVinScanned,
                    onEnterVinManually = { showManualEntry = true },
                )
                is AddVehiclePhase.EnterDetails -> DetailsForm(
                    state = uiState,
                    storeName = viewModel.store,
                    onStockChange = viewModel::onStockChange,
                    onMileageChange = viewModel::onMileageChange,
                    onConditionChange = viewModel::onConditionChange,
                    onRescan = viewModel::rescan,
                    onSubmit = viewModel::submit,
                )
                is AddVehiclePhase.Submitting -> SubmittingState()
                is AddVehiclePhase.Added -> {
                    // Captured as a local so the click lambda below reads the vehicle of this
                    // Added phase and not a later state.
                    val vehicle = phase.vehicle
                    // The caller's two-argument callback is wrapped into a no-argument one,
                    // passing the vehicle's posting id and display title.
                    AddedState(
                        vehicle = vehicle,
                        onViewVehicle = { onViewVehicle(vehicle.postingId, vehicle.displayTitle) },
                        onDone = onDone,
                    )
                }
                is AddVehiclePhase.AlreadyInInventory -> {
                    // The vehicle may be null here, and the lambda built below relies on the smart
                    // cast of this local val.
                    val vehicle = phase.vehicle
                    // When there is no vehicle, the let yields null and the state hides its View
                    // button. For example, a null vehicle gives onViewVehicle = null and only Done
                    // is shown.
                    AlreadyInInventoryState(
                        vehicle = vehicle,
                        onViewVehicle = vehicle?.let {
                            { onViewVehicle(vehicle.postingId, vehicle.displayTitle) }
                        },
                        onDone = onDone,
                    )
                }
                is AddVehiclePhase.Failed -> FailedState(
                    message = phase.message,
                    retryable = phase.retryable,
                    onRetry = viewModel::retrySubmit,
                    onBackToForm = viewModel::backToDetails,
                )
            }
        }
    }

    // Drawn after the Scaffold, so the dialog sits above whatever phase is showing.
    if (showManualEntry) {
        // onConfirm returns the view model's verdict to the dialog. On true the flag clears and
        // the dialog leaves composition, so its remembered text is gone the next time it opens. On
        // false the dialog stays open and shows its own error.
        ManualVinDialog(
            onDismiss = { showManualEntry = false },
            onConfirm = { raw ->
                val captured = viewModel.onManualVinEntered(raw)
                if (captured) showManualEntry = false
                captured
            },
        )
    }
}

/* ----------------------------- Form phase ----------------------------- */

@Composable
private fun DetailsForm(
    state: AddVehicleUiState,
    storeName: String,
    onStockChange: (String) -> Unit,
    onMileageChange: (String) -> Unit,
    onConditionChange: (String) -> Unit,
    onRescan: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The form scrolls as a whole so the Add button stays reachable when the keyboard is open. All
    // values come from state, and every edit goes back through the callbacks, so the fields only
    // change when the view model emits new state.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // storeName is read from the view model directly, not from the UI state, so changes to it
        // do not flow through uiState.
        Text(
            text = "Adding to $storeName",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Scanned VIN, read-only; re-scan to change it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "VIN",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The VIN is shown as plain text and cannot be edited here. The only way to change it
            // is onRescan, which hands control back to the view model.
            Text(
                text = state.vin,
                modifier = Modifier.semantics {
                    // Spell the VIN out character-by-character so TalkBack doesn't mis-read it
                    // as a word.
                    contentDescription = "Scanned VIN ${spellOut(state.vin)}"
                },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
            )
            // Rescan is a text button, so a minimum height keeps its tap target at 48dp.
            TextButton(
                onClick = onRescan,
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .semantics { contentDescription = "Scan a different VIN" },
            ) { Text("Scan again") }
        }

        // Capitalization only changes the keyboard's suggested case. Whatever the user types still
        // goes to onStockChange unchanged, and any normalizing is left to the view model.
        OutlinedTextField(
            value = state.stockNumber,
            onValueChange = onStockChange,
            label = { Text("Stock number (optional)") },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Stock number" },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                imeAction = ImeAction.Next,
            ),
        )

        // The number keyboard is only a hint. The raw string still goes to onMileageChange, so
        // checking digits is left to the view model. Done is the last IME action because condition
        // and submit are taps.
        OutlinedTextField(
            value = state.mileage,
            onValueChange = onMileageChange,
            label = { Text("Mileage") },
            suffix = { Text("mi") },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Mileage in miles" },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
        )

        // Condition: a two-option segmented button with 48dp tap targets.
        Text(
            text = "Condition",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The row's description names both choices, while each button adds its own label and
        // selected state for screen readers.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Vehicle condition, required. New or Used." },
        ) {
            // Each pair holds the value sent to the view model and the label shown. Selection
            // compares state.condition with the value, so only the strings "new" and "used" ever
            // light a button.
            val options = listOf("new" to "New", "used" to "Used")
            options.forEachIndexed { index, (value, label) ->
                val selected = state.condition == value
                // itemShape uses the index and the option count so that only the outer ends are
                // rounded. For example, index 0 of 2 is rounded on the left, and index 1 of 2 on
                // the right.
                SegmentedButton(
                    selected = selected,
                    onClick = { onConditionChange(value) },
                    shape = SegmentedButtonDefaults.itemShape(index, options.size),
                    modifier = Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .semantics {
                            contentDescription = label
                            // Written as this.selected because the local Boolean named selected
                            // shadows the semantics property.
                            this.selected = selected
                        },
                    label = { Text(label) },
                )
            }
        }
        // The hint is tied to conditionValid, not to canSubmit. The Add button can therefore be
        // disabled for other reasons while this text is hidden.
        if (!state.conditionValid) {
            Text(
                text = "Select New or Used to continue.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Text(
            text = "We'll look up the VIN and add this car to your inventory.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(Spacing.sm))

        // Disabled until the view model reports canSubmit. Pressing it only calls submit, and the
        // move to the Submitting phase is made by the view model.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics { contentDescription = "Add vehicle" },
            enabled = state.canSubmit,
        ) { Text("Add") }
    }
}

/* ----------------------------- Loading phase ----------------------------- */

@Composable
private fun SubmittingState() {
    // The Polite live region makes screen readers announce "Adding the vehicle" once this view
    // appears, without cutting off speech already in progress.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.xl)
            .semantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = "Adding the vehicle"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // An indeterminate spinner, because the view model reports no progress value for the add.
        CircularProgressIndicator()
        Spacer(Modifier.height(Spacing.lg))
        Text(
            text = "Looking up the VIN and adding the vehicle…",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/* ----------------------------- Result phases ----------------------------- */

@Composable
private fun AddedState(
    vehicle: ManualVehicleRow,
    onViewVehicle: () -> Unit,
    onDone: () -> Unit,
) {
    // The announce string joins a fixed prefix with the display title. For a title "Sample Coupe"
    // it reads "Vehicle added. Sample Coupe".
    ResultScaffold(
        icon = Icons.Filled.CheckCircle,
        iconTint = MaterialTheme.colorScheme.primary,
        iconBg = MaterialTheme.colorScheme.primaryContainer,
        title = "Vehicle added",
        announce = "Vehicle added. ${vehicle.displayTitle}",
    ) {
        // The card may add a notice when make and model were not decoded, so this screen can show
        // that the car was added with partial details.
        DecodedVehicleCard(vehicle = vehicle)

        Spacer(Modifier.height(Spacing.xl))

        // The filled button is the main action and the outlined Done button the secondary one.
        // Each keeps a 48dp minimum height.
        Button(
            onClick = onViewVehicle,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics { contentDescription = "View the vehicle you just added" },
        ) { Text("View vehicle") }

        Spacer(Modifier.height(Spacing.sm))

        OutlinedButton(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics { contentDescription = "Done, return to inventory" },
        ) { Text("Done") }
    }
}

/**
 * Shown when the VIN already exists in the store. Both the existing vehicle and its View action
 * are optional, and each one hides its part independently.
 */
@Composable
private fun AlreadyInInventoryState(
    vehicle: ManualVehicleRow?,
    onViewVehicle: (() -> Unit)?,
    onDone: () -> Unit,
) {
    ResultScaffold(
        icon = Icons.Filled.Info,
        iconTint = MaterialTheme.colorScheme.onSecondaryContainer,
        iconBg = MaterialTheme.colorScheme.secondaryContainer,
        title = "Already in inventory",
        announce = "This VIN is already in inventory.",
    ) {
        Text(
            text = "This VIN is already in this store's inventory, so nothing new was added.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        // The card and the spacer before it are skipped together, so no gap is left when the
        // vehicle is unknown.
        if (vehicle != null) {
            Spacer(Modifier.height(Spacing.lg))
            DecodedVehicleCard(vehicle = vehicle)
        }

        Spacer(Modifier.height(Spacing.xl))

        // Checked separately from vehicle. The caller builds the two together, so in practice both
        // are null or both are present.
        if (onViewVehicle != null) {
            Button(
                onClick = onViewVehicle,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .semantics { contentDescription = "View the existing vehicle" },
            ) { Text("View vehicle") }
            Spacer(Modifier.height(Spacing.sm))
        }

        OutlinedButton(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics { contentDescription = "Done, return to inventory" },
        ) { Text("Done") }
    }
}

/**
 * Shown when the add fails. Only the retryable flag decides whether a second action is offered.
 */
@Composable
private fun FailedState(
    message: String,
    retryable: Boolean,
    onRetry: () -> Unit,
    onBackToForm: () -> Unit,
) {
    // The message is passed as announce and also shown in the body, so the failure reason is
    // spoken through the title's live region as well as drawn below it.
    ResultScaffold(
        icon = Icons.Filled.ErrorOutline,
        iconTint = MaterialTheme.colorScheme.error,
        iconBg = MaterialTheme.colorScheme.errorContainer,
        title = "Couldn't add the vehicle",
        announce = message,
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(Spacing.xl))

        // Retry is offered only for failures the view model marks as retryable. Back is always
        // available and returns to the details form through backToDetails. The spacer sits inside
        // the branch so no gap is left when there is no retry button.
        if (retryable) {
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .semantics { contentDescription = "Try adding the vehicle again" },
            ) { Text("Try again") }
            Spacer(Modifier.height(Spacing.sm))
        }

        OutlinedButton(
            onClick = onBackToForm,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics { contentDescription = "Go back and check the details" },
        ) { Text("Back") }
    }
}

/* ------------------- Shared result scaffold + decode card ------------------- */

@Composable
private fun ResultScaffold(
    icon: ImageVector,
    iconTint: Color,
    iconBg: Color,
    title: String,
    announce: String,
    content: @Composable () -> Unit,
) {
    // Centers its content vertically and also scrolls, so a long failure message or the vehicle
    // card can still be reached on a short screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A fixed 56dp circle filled with the caller's background color and holding a 30dp icon,
        // so all three result screens line up the same way.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null, // announced via liveRegion + content description below
                modifier = Modifier.size(30.dp),
                tint = iconTint,
            )
        }

        Spacer(Modifier.height(Spacing.lg))

        // The title's contentDescription is set to announce, so screen readers hear the announce
        // text instead of the visible title. The Polite live region speaks it when this screen
        // appears.
        Text(
            text = title,
            modifier = Modifier.semantics {
                contentDescription = announce
                liveRegion = LiveRegionMode.Polite
            },
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(Spacing.md))

        // Called last so every caller's buttons and text fall below the shared header.
        content()
    }
}

/** The decoded fields of the vehicle, shown on the result screens. */
@Composable
private fun DecodedVehicleCard(vehicle: ManualVehicleRow) {
    // Fills the width even though the parent centers its children, so the label-value rows can
    // spread to both edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = vehicle.displayTitle,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // With neither make nor model decoded, explain that the car was still added and its
        // details can be finished later.
        if (vehicle.make.isNullOrBlank() && vehicle.model.isNullOrBlank()) {
            // Shown only when both make and model are null or blank. If either one decoded, no
            // notice appears.
            Text(
                text = "We couldn't fully decode this VIN, but the car was added. " +
                    "You can finish its details from the vehicle page.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A null VIN becomes an empty string, which DecodedRow treats as blank, so that row is
        // skipped.
        DecodedRow("VIN", vehicle.vin ?: "", monospace = true)
        // A null or blank stock number adds no row at all.
        vehicle.stockNumber?.takeIf { it.isNotBlank() }?.let { DecodedRow("Stock", it) }
        // Formatted with the default locale's grouping. For example, 42150 becomes "42,150 mi" in
        // a locale that groups with commas; a null mileage adds no row.
        vehicle.miles?.let { DecodedRow("Mileage", "%,d mi".format(it)) }
    }
}

@Composable
private fun DecodedRow(label: String, value: String, monospace: Boolean = false) {
    // Returning before the Row means a blank value leaves no empty line, and callers may pass
    // empty strings freely.
    if (value.isBlank()) return
    // SpaceBetween puts the label at the left edge and the value at the right, with top alignment
    // in case a long value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Passing null for the font family keeps the style's own family, so monospace applies only
        // when asked for, as for the VIN.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = if (monospace) FontFamily.Monospace else null,
        )
    }
}

/* ----------------------------- Manual VIN dialog ----------------------------- */

/**
 * Manual VIN entry for when the camera cannot read the barcode. Sanitizes as the user types
 * (uppercase, alphanumeric, max 17) and enables the confirm button once anything is typed;
 * [onConfirm] validates the VIN and returns whether it was accepted.
 */
@Composable
private fun ManualVinDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Boolean,
) {
    // Remembered in the dialog itself, so it lives only while the dialog is in composition and
    // starts empty each time the dialog opens.
    var text by remember { mutableStateOf("") }
    // Null means no error, and the helper line then shows the character count instead.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enter VIN manually") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Text is upper-cased before filtering, so lowercase letters are kept as capitals.
                // For example, "ab-12 c" becomes "AB12C", and pasting 20 valid characters keeps
                // the first 17. Each edit also clears the error so the count shows again.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        // Sanitize as the user types: letters/digits only, A-Z, max 17.
                        text = it.uppercase()
                            .filter { ch -> ch in 'A'..'Z' || ch in '0'..'9' }
                            .take(17)
                        error = null
                    },
                    label = { Text("17-character VIN") },
                    singleLine = true,
                    isError = error != null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Type the 17 character VIN" },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done,
                    ),
                )
                // The error and the counter share this line. For example, 12 typed characters show
                // "12 of 17 characters" until a rejected confirm puts the error here.
                Text(
                    text = error ?: "${text.length} of 17 characters",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (error != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val accepted = onConfirm(text)
                    if (!accepted) {
                        // Set only on rejection, because an accepted VIN closes the dialog from
                        // the caller. The dialog does no checks of its own, so a 16-character
                        // entry reaches onConfirm too.
                        error = "That isn't a valid VIN. A VIN is 17 characters (no I, O, or Q)."
                    }
                },
                enabled = text.isNotBlank(),
                modifier = Modifier.semantics { contentDescription = "Use this VIN" },
            ) { Text("Use VIN") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.semantics { contentDescription = "Cancel" },
            ) { Text("Cancel") }
        },
    )
}

/** Spell a VIN out letter-by-letter so TalkBack reads it as characters. */
private fun spellOut(vin: String): String = vin.toCharArray().joinToString(" ")
