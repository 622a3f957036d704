/*
 * Renders one vehicle from VehicleDetailViewModel's uiState: Loading, Error, NotFound or Success.
 * Only Success shows the sections, stacked in one scrolling column. Each section reads its own
 * slice of the Success state and sends user actions straight back to the view model. The add-ons
 * row, the shoot guide chooser and the addendum sheet collect their own flows. One-off messages
 * from the toast flow, the shoot and resend actions and the attached-photo count all go through
 * one SnackbarHostState.
 */
package com.pridaro.lothub.ui.vehicledetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.billing.AvailableCharge
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.SiriusXmBadge
import com.pridaro.lothub.ui.common.formatMiles
import com.pridaro.lothub.ui.common.relativeTime
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import com.pridaro.lothub.ui.nativecapture.NativeCaptureLauncher
import com.pridaro.lothub.ui.printqueue.AddendumSheet
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * The vehicle page: details, key list and print queue, the shoot (stock camera with the chosen
 * shoot guide), staged and listing photos, trim & colours, SiriusXM, add-ons, billing, AutoClip
 * resend and notes. The ViewModel's toasts and [justAttachedPhotos] show as snackbars.
 */
@Composable
fun VehicleDetailScreen(
    title: String,
    mvi: VehicleDetailViewModel,
    snooze: ReminderSnooze,
    onBack: () -> Unit,
    onVehiclePhotos: () -> Unit,
    onVehicleVideos: (dealerId: Long) -> Unit,
    justAttachedPhotos: Int,
    onClearJustAttached: () -> Unit,
) {
    val state by mvi.uiState.collectAsStateWithLifecycle()
    val sheet by mvi.addendumSheet.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // This scope belongs to the screen, not to any effect, so snackbars launched from it survive
    // an effect restarting.
    val scope = rememberCoroutineScope()
    // Keyed on mvi, so collection restarts only for a new view model. showSnackbar suspends until
    // the snackbar is gone, so each toast waits for the one before it.
    LaunchedEffect(mvi) { mvi.toast.collect { snackbar.showSnackbar(it) } }
    // Photos just attached elsewhere are told once, then cleared, and the staged set is re-read.
    LaunchedEffect(justAttachedPhotos) {
        // Only a positive count is announced, and the wording follows the number: 1 gives
        // "Attached 1 photo", 3 gives "Attached 3 photos".
        if (justAttachedPhotos > 0) {
            // Shown from the screen's scope: clearing changes this effect's key and cancels it.
            scope.launch { snackbar.showSnackbar("Attached $justAttachedPhotos photo" + if (justAttachedPhotos == 1) "" else "s") }
            onClearJustAttached()
            mvi.refreshStaged()
        }
    }
    Scaffold(
        topBar = { LotHubTopBar(title = title, onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when (val s = state) {
            VehicleDetailUiState.Loading ->
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is VehicleDetailUiState.Error -> ErrorState(s.kind, onRetry = mvi::load, modifier = Modifier.padding(padding))
            // NotFound is a separate state from Error, so it gets no retry, only the empty-state
            // message.
            VehicleDetailUiState.NotFound ->
                EmptyState(Icons.Filled.SearchOff, "Vehicle not found", "It is no longer in this store's inventory.", Modifier.padding(padding))
            is VehicleDetailUiState.Success -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            ) {
                DetailsSection(s, mvi)
                // When no camera app is found, the shoot section reports it through a snackbar
                // launched from the screen's scope.
                ShootSection(s, mvi, onNoCamera = { scope.launch { snackbar.showSnackbar("No camera app found on this device") } })
                // hasListingPhotos is true only once the listing photos are Ready.
                InAppPhotosSection(
                    photos = s.stagedPhotos,
                    status = s.hubStatus,
                    onManagePhotos = onVehiclePhotos,
                    hasListingPhotos = s.listingStatus is ListingPhotosStatus.Ready,
                )
                // refreshNonce is passed as the version string, so each new nonce gives the
                // section a different version.
                ListingPhotosSection(s.listingStatus, version = s.refreshNonce.toString(), onManagePhotos = onVehiclePhotos)
                if (s.videoEnabled) {
                    // A vehicle without a dealer id passes -1 to the videos route.
                    OutlinedButton(onClick = { onVehicleVideos(s.vehicle.dealerId ?: -1) }) { Text("Videos") }
                }
                DecodeSection(s.decode, mvi)
                if (s.hasSiriusxm) SiriusXmSection(s, snooze, mvi)
                AddonsRow(mvi)
                BillingSection(s.billing, mvi)
                // Shown to admins only. While a resend runs, the button is disabled and reads
                // "Resending…". The resulting message comes back through the callback and shows as
                // a snackbar.
                if (s.isAdmin) {
                    OutlinedButton(
                        onClick = { mvi.resendToAutoclip { message -> scope.launch { snackbar.showSnackbar(message) } } },
                        enabled = !s.resending,
                    ) { Text(if (s.resending) "Resending…" else "Resend to AutoClip") }
                }
                NotesSection(s.notes, s.meId, mvi)
            }
        }
    }
    // The sheet is composed for every sheet state except Hidden, and all of its actions go
    // straight to the view model.
    if (sheet !is AddendumSheetUi.Hidden) {
        AddendumSheet(
            state = sheet,
            onDismiss = mvi::dismissAddons,
            onSave = mvi::saveAddons,
            onCreateAddon = mvi::createAddon,
            onCatalogueRefresh = mvi::refreshAddonCatalogue,
        )
    }
}

@Composable
private fun DetailsSection(s: VehicleDetailUiState.Success, mvi: VehicleDetailViewModel) {
    val v = s.vehicle
    // Whether the mileage dialog is open is local to this section, not part of the view-model
    // state.
    var editMiles by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(vehicleDisplayTitle(v), style = MaterialTheme.typography.titleLarge)
        // Only values that are present make a line. The price appears as stored, after a dollar
        // sign, with no further formatting.
        listOfNotNull(v.trimOrNull, v.extColor?.let { "Colour: $it" }, v.vin?.let { "VIN $it" }, v.sellingPrice?.let { "Price $$it" })
            .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // Idle shows the number with an edit button. Every other edit state, Saving and Error
        // among them, shows the editor.
        when (val edit = s.stockNumberEdit) {
            StockNumberEditUi.Idle -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Stock # ${v.stockNumber ?: "—"}", Modifier.weight(1f))
                TextButton(onClick = mvi::beginEditStockNumber) { Text("Edit stock #") }
            }
            else -> StockNumberEditor(v.stockNumber.orEmpty(), edit, mvi)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatMiles(v.miles) ?: "No mileage", Modifier.weight(1f))
            TextButton(onClick = { editMiles = true }) { Text("Edit mileage") }
        }
        LabeledSwitch("On key list", s.onKeyList) { mvi.onToggleKeyList() }
        if (s.inPrintQueue) {
            Text("In the print queue", style = MaterialTheme.typography.bodyMedium)
        } else {
            OutlinedButton(onClick = mvi::addToPrintQueue) { Text("Add to print queue") }
        }
    }
    // Both saving and "Use feed mileage" close the dialog before calling setMiles; the feed path
    // passes null.
    if (editMiles) MilesDialog(v.miles, onDismiss = { editMiles = false }, onSave = { editMiles = false; mvi.setMiles(it) })
}

@Composable
private fun StockNumberEditor(current: String, edit: StockNumberEditUi, mvi: VehicleDetailViewModel) {
    // The text is seeded from the current stock number once, when the editor enters composition.
    // It is kept while the state moves between Saving and Error, so a failed save leaves the typed
    // value in place.
    var text by remember { mutableStateOf(current) }
    // While saving, all three buttons are disabled, so no second save, reset or cancel can start.
    val saving = edit is StockNumberEditUi.Saving
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Stock number") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (edit is StockNumberEditUi.Error) Text(edit.message, color = MaterialTheme.colorScheme.error)
        Row {
            Button(onClick = { mvi.saveStockNumber(text) }, enabled = !saving) { Text(if (saving) "Saving…" else "Save stock #") }
            TextButton(onClick = mvi::resetStockNumber, enabled = !saving) { Text("Use feed stock #") }
            TextButton(onClick = mvi::cancelEditStockNumber, enabled = !saving) { Text("Cancel") }
        }
    }
}

@Composable
private fun MilesDialog(miles: Int?, onDismiss: () -> Unit, onSave: (Int?) -> Unit) {
    // Prefilled with the current miles, or blank when they are unknown.
    var text by remember { mutableStateOf(miles?.toString().orEmpty()) }
    // The field keeps digits only and Save needs some text, so toIntOrNull fails only on a number
    // too large for Int; that case is saved as Int.MAX_VALUE. The dismiss button saves null, while
    // a tap outside only closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Mileage") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter(Char::isDigit) },
                label = { Text("Miles") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton(onClick = { onSave(text.toIntOrNull() ?: Int.MAX_VALUE) }, enabled = text.isNotEmpty()) { Text("Save mileage") } },
        dismissButton = { TextButton(onClick = { onSave(null) }) { Text("Use feed mileage") } },
    )
}

/** "Take photos" with the stock camera, and the shoot-guide chooser handed to it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShootSection(s: VehicleDetailUiState.Success, mvi: VehicleDetailViewModel, onNoCamera: () -> Unit) {
    val context = LocalContext.current
    // The app container is looked up once per context. It supplies the stores and controllers
    // handed to the capture launcher.
    val container = remember(context) { (context.applicationContext as LotHubApp).container }
    val guide by mvi.guideState.collectAsStateWithLifecycle()
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // When there is no usable set, the camera starts with no steps, no body style and an art
        // scale of 1. That covers guides not Ready, the user having opted out, or no set for the
        // last picked body style. If start returns false, no camera app was found, and onNoCamera
        // reports it.
        Button(
            onClick = {
                // The set of the picked body style guides the shoot unless the user opted out.
                val set = (guide as? GuideChooserState.Ready)?.takeUnless { it.optedOut }?.let { r -> r.sets.firstOrNull { it.bodyStyle == r.lastPickedBodyStyle } }
                val launched = NativeCaptureLauncher.start(
                    context = context,
                    captureSessionStore = container.captureSessionStore,
                    stagedStore = container.stagedPhotoStore,
                    overlayController = container.overlayController,
                    postingId = s.vehicle.postingId,
                    guideController = container.guideOverlayController,
                    guideSteps = set?.steps.orEmpty(),
                    guideBodyStyle = set?.bodyStyle,
                    guideArtScale = set?.artScale ?: 1f,
                )
                if (!launched) onNoCamera()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Take photos") }
        // The chooser appears only when guides are Ready. Error offers a retry; any other state
        // draws nothing.
        when (val g = guide) {
            is GuideChooserState.Ready -> {
                Text("Shoot guide", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // A chip is selected when its body style matches the last pick. Tapping it
                    // records that body style, and its set is the one the next shoot uses.
                    g.sets.forEach { set ->
                        FilterChip(
                            selected = set.bodyStyle == g.lastPickedBodyStyle,
                            onClick = { mvi.rememberBodyStyle(set.bodyStyle) },
                            label = { Text(set.bodyStyle) },
                        )
                    }
                }
                // The switch shows the inverse of optedOut, so turning it off opts the user out of
                // the guide.
                LabeledSwitch("Show the shoot guide", !g.optedOut) { mvi.setGuideOptedOut(!it) }
            }
            GuideChooserState.Error -> TextButton(onClick = mvi::loadGuides) { Text("Couldn't load shoot guides. Try again.") }
            else -> Unit
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DecodeSection(decode: DecodeSectionUi, mvi: VehicleDetailViewModel) {
    when (decode) {
        DecodeSectionUi.Hidden -> Unit
        DecodeSectionUi.Loading -> Text("Loading trim & colours…")
        DecodeSectionUi.Error -> TextButton(onClick = mvi::refreshDecode) { Text("Couldn't load trim & colours. Try again.") }
        DecodeSectionUi.Complete -> Text("Trim & colours decoded")
        is DecodeSectionUi.Ready -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // The prompt to check appears only while the decode needs review and hasn't been
            // confirmed yet.
            Text(
                if (decode.needsReview && !decode.confirmed) "Trim & colours — check these" else "Trim & colours",
                style = MaterialTheme.typography.titleMedium,
            )
            val sel = decode.selection
            // Outside editing, only the parts of the selection that are set get a line.
            if (!decode.editing) {
                listOfNotNull(sel.trim?.let { "Trim: $it" }, sel.exterior?.let { "Exterior: $it" }, sel.interior?.let { "Interior: $it" })
                    .forEach { Text(it) }
                if (decode.confirmed) Text("Saved", color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = mvi::beginEditDecode) { Text("Edit trim & colours") }
            } else {
                // The edit state is keyed on the saved selection, so a new selection from the view
                // model resets the picks. The trim pick is matched by style vehicle id first, then
                // by trim text, and is null when neither matches.
                var trim by remember(sel) {
                    mutableStateOf(decode.trimChoices.firstOrNull { it.vehicleId == sel.styleVehicleId } ?: decode.trimChoices.firstOrNull { it.trim == sel.trim })
                }
                var exterior by remember(sel) { mutableStateOf(sel.exterior) }
                var interior by remember(sel) { mutableStateOf(sel.interior) }
                // A chip is labelled with its trim, or with its name when the trim is blank. It is
                // selected by equality with the current pick.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    decode.trimChoices.forEach { c ->
                        FilterChip(selected = c == trim, onClick = { trim = c }, label = { Text(c.trim.ifBlank { c.name }) })
                    }
                }
                // A colour row draws nothing at all when it has no choices.
                ChoiceChips("Exterior", decode.exteriorChoices, exterior) { exterior = it }
                ChoiceChips("Interior", decode.interiorChoices, interior) { interior = it }
                decode.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row {
                    // Save sends the picked trim's text, vehicle id and name, all null when no
                    // trim is picked, plus both colours. Save and Cancel are both disabled while
                    // saving.
                    Button(
                        onClick = { mvi.saveDecodeSelection(trim?.trim, trim?.vehicleId, trim?.name, exterior, interior) },
                        enabled = !decode.saving,
                    ) { Text(if (decode.saving) "Saving…" else "Save trim & colours") }
                    TextButton(onClick = mvi::cancelEditDecode, enabled = !decode.saving) { Text("Cancel") }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceChips(label: String, choices: List<String>, selected: String?, onPick: (String) -> Unit) {
    // With no choices, not even the label is drawn.
    if (choices.isEmpty()) return
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        choices.forEach { c -> FilterChip(selected = c == selected, onClick = { onPick(c) }, label = { Text(c) }) }
    }
}

/** The SiriusXM reminder: the activation switch, and "Not now", which snoozes the reminder. */
@Composable
private fun SiriusXmSection(s: VehicleDetailUiState.Success, snooze: ReminderSnooze, mvi: VehicleDetailViewModel) {
    // Read from the snooze store once, when the section enters composition. After "Not now", this
    // local flag hides the badge and the button at once.
    var snoozed by remember { mutableStateOf(snooze.isSnoozed(ReminderSnooze.SIRIUSXM)) }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        if (!s.siriusXmActivated && !snoozed) SiriusXmBadge()
        // The switch is disabled while a save is running.
        LabeledSwitch("SiriusXM activated", s.siriusXmActivated, enabled = !s.siriusXmSaving) { mvi.setSiriusXmActivated(it) }
        if (!s.siriusXmActivated && !snoozed) {
            // "Not now" records a negative outcome, then snoozes the reminder without an explicit
            // length.
            TextButton(onClick = {
                mvi.recordXmOutcome(false)
                snooze.snooze(ReminderSnooze.SIRIUSXM)
                snoozed = true
            }) { Text("Not now") }
        }
    }
}

@Composable
private fun AddonsRow(mvi: VehicleDetailViewModel) {
    // Collects the row's own flow; any state other than Shown draws nothing.
    val row = mvi.addonsRow.collectAsStateWithLifecycle().value as? AddonsRowUi.Shown ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = mvi::openAddons) { Text("Add-ons") }
        // The first match wins. A running check shows no price. A captured result shows its final
        // price, from cents through formatCents. A capture known only to exist shows no price.
        val line = when {
            row.checking -> "Checking add-ons…"
            row.captured != null -> "Add-ons added — asking ${formatCents(row.captured.finalPriceCents)}"
            row.captureExists -> "Add-ons added"
            else -> null
        }
        line?.let { Text(it, Modifier.padding(start = Spacing.md)) }
    }
}

@Composable
private fun BillingSection(billing: BillingSectionStatus, mvi: VehicleDetailViewModel) {
    when (billing) {
        BillingSectionStatus.Hidden -> Unit
        BillingSectionStatus.Loading -> Text("Loading billing…")
        BillingSectionStatus.Error -> TextButton(onClick = mvi::loadBilling) { Text("Couldn't load billing. Try again.") }
        BillingSectionStatus.Empty -> Text("No billable services for this car")
        is BillingSectionStatus.Ready -> Column {
            Text("Billing", style = MaterialTheme.typography.titleMedium)
            billing.charges.forEach { charge: AvailableCharge ->
                val label = if (billing.showPrices) "${charge.name} · ${charge.priceDisplay}" else charge.name
                // Each switch is disabled only while its own item is being toggled, so the other
                // switches stay usable.
                LabeledSwitch(label, charge.isOn, enabled = charge.billableItemId !in billing.togglingIds) {
                    mvi.toggleBilling(charge.billableItemId, it)
                }
            }
        }
    }
}

@Composable
private fun NotesSection(notes: NotesUi, meId: String?, mvi: VehicleDetailViewModel) {
    // The draft lives in this section rather than in the notes state, so it survives the list
    // reloading.
    var text by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text("Notes", style = MaterialTheme.typography.titleMedium)
        when (notes) {
            NotesUi.Loading -> Text("Loading notes…")
            is NotesUi.Error -> TextButton(onClick = mvi::loadNotes) { Text("Couldn't load notes. Try again.") }
            is NotesUi.Ready -> {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Add a note") }, modifier = Modifier.fillMaxWidth())
                // The field is cleared as soon as the text is handed to onSendNote. Posting is
                // blocked for blank text and while a note is sending.
                Button(onClick = { mvi.onSendNote(text); text = "" }, enabled = text.isNotBlank() && !notes.sending) {
                    Text(if (notes.sending) "Posting…" else "Post note")
                }
                // Delete is offered only on the user's own notes; when meId is null, no note
                // counts as the user's.
                notes.list.forEach { NoteRow(it, mine = meId != null && it.authorId == meId) { mvi.onDeleteNote(it.id) } }
            }
        }
    }
}

@Composable
private fun NoteRow(note: VehicleNote, mine: Boolean, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(note.body)
            Text(
                listOfNotNull(note.authorName, relativeTime(note.createdAt)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (mine) IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete note") }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle and carries the switch role. The Switch has no handler of its
    // own, so a tap anywhere, the switch included, reaches onChange once through the row.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
