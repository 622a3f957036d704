/*
 * Renders the photo editing screen from the view model's state flows: uiState picks the loading,
 * error, empty or photo-list layout, and manualAdd feeds the gallery section. Every button calls a
 * view-model method such as moveUp, replace, toggleMarkedForRemoval, requestSend or save, and the
 * screen redraws only from the state that comes back. Two event flows are collected once per view
 * model: each saved emission navigates back, and each toast shows a snackbar. Replace mode is the
 * screen's own state: a first tap stores the source row, and a second tap on another row calls
 * replace. Sending is confirmed in a dialog shown while sendState is Confirming.
 */
package com.pridaro.lothub.ui.photos

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.RestoreFromTrash
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pridaro.lothub.data.photos.PhotoOrigin
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.ManualAddSection
import com.pridaro.lothub.ui.common.PhotoPlacementChooser
import com.pridaro.lothub.ui.theme.Spacing

/**
 * The listing's photo set: the staged new photos and the listing's existing ones in send order.
 * Photos can be moved, put in place of another, marked for removal, added from the gallery or the
 * camera, and the set sent to the listing.
 */
@Composable
fun VehiclePhotosScreen(
    mvi: VehiclePhotosViewModel,
    onBack: () -> Unit,
    onResend: () -> Unit,
    onAddPhotos: () -> Unit,
    justAttachedPhotos: Int,
) {
    // Read through a delegate, so the when below binds a local copy in order to smart-cast it to
    // Success.
    val state by mvi.uiState.collectAsState()
    val manualAdd by mvi.manualAdd.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The photo being put in place of another, while the user picks the one it replaces.
    var replacing by remember { mutableStateOf<Int?>(null) }
    // The picker returns the chosen URIs, an empty list if the user picks nothing, and they go to
    // addManualPhotos as they are. It is launched from the gallery section with an images-only
    // request.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        mvi.addManualPhotos(it)
    }
    // Keyed on mvi, so each collector starts once per view model and is cancelled when the screen
    // leaves composition. Any saved emission, whatever its value, calls onBack.
    LaunchedEffect(mvi) { mvi.saved.collect { onBack() } }
    // showSnackbar suspends until the snackbar is dismissed, so the collector handles toasts one
    // after another, not at the same time.
    LaunchedEffect(mvi) { mvi.toast.collect { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = {
            LotHubTopBar("Photos", onBack = onBack) {
                (state as? VehiclePhotosUiState.Success)?.let { s ->
                    val all = s.markedForRemoval.containsAll(s.photos.map { it.key })
                    // The label reads Keep all when every photo key is already marked and Remove
                    // all otherwise. Both labels call the same markAllForRemoval. With no photos,
                    // containsAll of an empty list is true, so the label is Keep all.
                    TextButton(onClick = mvi::markAllForRemoval) { Text(if (all) "Keep all" else "Remove all") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val s = state) {
            VehiclePhotosUiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            // Every load error is shown as the network kind, and Retry calls load again.
            VehiclePhotosUiState.Error -> ErrorState(ErrorKind.Network, onRetry = mvi::load, modifier = Modifier.padding(padding))
            // Only the camera route is offered here. The gallery section exists only in the
            // Success layout below.
            VehiclePhotosUiState.Empty -> EmptyState(
                icon = Icons.Filled.PhotoCamera,
                title = "No photos yet",
                subtitle = "Shoot this car or add photos from the gallery.",
                modifier = Modifier.padding(padding),
                actionLabel = "Take photos",
                onAction = onAddPhotos,
            )
            is VehiclePhotosUiState.Success -> Column(Modifier.fillMaxSize().padding(padding)) {
                // The header sits outside the LazyColumn, so it stays in place while the photo
                // list scrolls.
                Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // The count comes from the caller. Zero or less shows nothing, and 1 takes the
                    // singular wording.
                    if (justAttachedPhotos > 0) {
                        Text(
                            if (justAttachedPhotos == 1) "1 new photo attached" else "$justAttachedPhotos new photos attached",
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                    // For example, newCount 2, existingCount 5 and removedExistingCount 1 give "2
                    // new · 5 on the listing · 1 to remove". The removal part is dropped when its
                    // count is 0.
                    Text(
                        "${s.newCount} new · ${s.existingCount} on the listing" +
                            if (s.removedExistingCount > 0) " · ${s.removedExistingCount} to remove" else "",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (s.existingUnavailable) {
                        Text(
                            "Couldn't load the listing's photos.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Placement is asked only when there are new photos and at least one listing
                    // photo loaded to place them against. It is locked while a send is in
                    // progress.
                    if (s.newCount > 0 && s.loadedExistingCount > 0) {
                        PhotoPlacementChooser(
                            question = "Put the new photos:",
                            value = s.placement,
                            onValueChange = mvi::setPlacement,
                            enabled = s.sendState != SendUiState.Sending,
                        )
                    }
                    // The stored index is 0-based, so it is shown plus one to match the row
                    // titles.
                    replacing?.let { Text("Choose the photo that photo ${it + 1} replaces.", style = MaterialTheme.typography.bodyMedium) }
                }
                // weight(1f) gives the list all the height left under the header.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // Rows are keyed by photo.key so they keep their identity as they move. The
                    // keys must be unique within photos, because a LazyColumn rejects duplicate
                    // keys.
                    itemsIndexed(s.photos, key = { _, photo -> photo.key }) { index, photo ->
                        val label = "photo ${index + 1}"
                        // A marked photo stays in the list but is dimmed to half opacity.
                        val marked = photo.key in s.markedForRemoval
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).alpha(if (marked) 0.5f else 1f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The thumbnail is cropped to a 72dp square. It has no content
                            // description, and the text beside it names the photo.
                            AsyncImage(
                                model = photo.thumbnailUrl,
                                contentDescription = null,
                                modifier = Modifier.size(72.dp),
                                contentScale = ContentScale.Crop,
                            )
                            Column(Modifier.weight(1f).padding(horizontal = Spacing.sm)) {
                                // The number is the photo's position in the current order, so it
                                // changes when photos are moved.
                                Text("Photo ${index + 1}", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    when {
                                        // Being marked for removal wins over origin, so a marked
                                        // new photo reads "Will be removed".
                                        marked -> "Will be removed"
                                        photo.origin == PhotoOrigin.NEW -> "New"
                                        else -> "On the listing"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The delegated var is copied to a local so that from smart-casts to
                            // Int inside the Replace click lambda.
                            val from = replacing
                            if (from == null) {
                                // The first row cannot move up and the last cannot move down. With
                                // a single photo, both buttons are disabled.
                                IconButton(onClick = { mvi.moveUp(index) }, enabled = index > 0) {
                                    Icon(Icons.Filled.ArrowUpward, contentDescription = "Move $label up")
                                }
                                IconButton(onClick = { mvi.moveDown(index) }, enabled = index < s.photos.lastIndex) {
                                    Icon(Icons.Filled.ArrowDownward, contentDescription = "Move $label down")
                                }
                                // Entering replace mode stores this row's position. Every row then
                                // swaps its icons for Cancel or Replace until the mode is cleared.
                                IconButton(onClick = { replacing = index }) {
                                    Icon(Icons.Filled.SwapHoriz, contentDescription = "Put $label in place of another")
                                }
                                IconButton(onClick = { mvi.toggleMarkedForRemoval(index) }) {
                                    Icon(
                                        if (marked) Icons.Filled.RestoreFromTrash else Icons.Filled.Delete,
                                        contentDescription = if (marked) "Keep $label" else "Remove $label",
                                    )
                                }
                            } else if (from == index) {
                                // The source row offers only Cancel, so a photo cannot replace
                                // itself.
                                TextButton(onClick = { replacing = null }) { Text("Cancel") }
                            } else {
                                // from is a list position taken when replace mode began, not a
                                // photo key. replace gets both positions, and then the mode is
                                // cleared.
                                TextButton(onClick = { mvi.replace(from, index); replacing = null }) { Text("Replace $label") }
                            }
                        }
                    }
                    // The send controls are the list's last items, so they scroll into view after
                    // the photos.
                    item {
                        Column(Modifier.padding(horizontal = Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            SendStatus(s.sendState, onRetry = mvi::requestSend, onDone = onBack, onResend = onResend)
                            // The button is disabled only while Sending or Queued. In every other
                            // state, including Sent and Failed, it calls requestSend again.
                            Button(
                                onClick = mvi::requestSend,
                                enabled = s.sendState != SendUiState.Sending && s.sendState != SendUiState.Queued,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Send to listing") }
                            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                                // Save order is disabled while a save is in progress. Take photos
                                // uses the same onAddPhotos route as the empty state.
                                OutlinedButton(onClick = mvi::save, enabled = !s.saving) { Text("Save order") }
                                OutlinedButton(onClick = onAddPhotos) { Text("Take photos") }
                            }
                        }
                    }
                    item {
                        ManualAddSection(
                            state = manualAdd,
                            onAddPhotos = {
                                pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            modifier = Modifier.padding(bottom = Spacing.lg),
                            label = "Add from gallery",
                        )
                    }
                }
            }
        }
    }

    // The dialog is outside the Scaffold, where s is not in scope, so the state is cast again
    // here.
    val success = state as? VehiclePhotosUiState.Success
    // Dismissing the dialog and Cancel both call cancelSend. For example, totalCount 8, newCount 3
    // and removedExistingCount 2 read "8 photos in this order: 3 new, 2 removed."
    if (success?.sendState == SendUiState.Confirming) {
        AlertDialog(
            onDismissRequest = mvi::cancelSend,
            title = { Text("Send to the listing?") },
            text = {
                Text(
                    "${success.totalCount} photos in this order: ${success.newCount} new" +
                        if (success.removedExistingCount > 0) ", ${success.removedExistingCount} removed." else ".",
                )
            },
            confirmButton = { TextButton(onClick = mvi::confirmSend) { Text("Send") } },
            dismissButton = { TextButton(onClick = mvi::cancelSend) { Text("Cancel") } },
        )
    }
}

/** One line on where the send stands, with its follow-up action. */
@Composable
private fun SendStatus(sendState: SendUiState, onRetry: () -> Unit, onDone: () -> Unit, onResend: () -> Unit) {
    // Idle and Confirming show nothing, because the confirmation dialog covers Confirming.
    when (sendState) {
        SendUiState.Idle, SendUiState.Confirming -> Unit
        SendUiState.Sending -> Text("Sending…")
        // Done calls onDone, which the screen wires to onBack.
        SendUiState.Queued -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Queued — uploading in the background.", Modifier.weight(1f))
            TextButton(onClick = onDone) { Text("Done") }
        }
        // Sent and AlreadySent share one row, and both offer Resend through onResend.
        SendUiState.Sent, SendUiState.AlreadySent -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (sendState == SendUiState.Sent) "Sent to the listing." else "Already sent.", Modifier.weight(1f))
            TextButton(onClick = onResend) { Text("Resend") }
        }
        // NotSwitchedOn shows the reason it carries, or a fixed fallback when the reason is null.
        SendUiState.NotSetUp -> Text("Photo sending isn't set up for this store.")
        is SendUiState.NotSwitchedOn -> Text(sendState.reason ?: "Photo sending isn't switched on for this store.")
        is SendUiState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the two known reason codes get their own wording. Any other or null reason
            // shows the generic text.
            Text(
                when (sendState.reason) {
                    "existing_unavailable" -> "The listing's photos couldn't be loaded, so nothing was sent."
                    "not_keepable" -> "Some listing photos can't be kept as they are — remove them to send."
                    else -> "Couldn't queue the send."
                },
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
            )
            // Try again appears only when the failure is marked retryable, and it calls
            // requestSend like the main button.
            if (sendState.retryable) TextButton(onClick = onRetry) { Text("Try again") }
        }
    }
}
