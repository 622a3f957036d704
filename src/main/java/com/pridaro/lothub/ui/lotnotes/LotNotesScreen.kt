/*
 * Shows one store's contacts and notes from LotNotesViewModel and routes every edit through it.
 * Which dialog is open lives in local state; the view model holds the loading and saving flags and
 * the two error messages. After a save, the screen waits for the saving flag to fall and closes
 * the dialog only when no write error came back, so a refused save keeps the typed values on
 * screen with the error beneath them. Call and Email hand the value to the dialer or a mail app,
 * and a toast appears when none is installed.
 */
package com.pridaro.lothub.ui.lotnotes

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.model.StoreContact
import com.pridaro.lothub.data.model.StoreNote
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.flow.first

/** What the open dialog edits: a new note, an existing note, or a new contact. */
private sealed interface LotNotesDialog {
    /**
     * A null note means a new note; otherwise the dialog edits that note and saves under its id.
     */
    data class Note(val note: StoreNote?) : LotNotesDialog
    data object Contact : LotNotesDialog
}

/**
 * A store's lot notes and contacts. Notes are added, edited (tap) and deleted; contacts are added,
 * called, mailed and deleted. A dialog stays open until its write succeeds, showing the refusal.
 */
@Composable
fun LotNotesScreen(viewModel: LotNotesViewModel, dealerName: String, onNavigateBack: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so a configuration change closes any open dialog.
    var dialog by remember { mutableStateOf<LotNotesDialog?>(null) }
    // Set after each save and reset by the effect below, so every save restarts the effect.
    var submitted by remember { mutableStateOf(false) }
    // The write sets saving before the click returns, so the first state without it is the outcome.
    LaunchedEffect(submitted) {
        if (submitted) {
            // first suspends until a state with saving false arrives: a write that ends with
            // writeError null closes the dialog, and one that ends with a message leaves it open,
            // showing that message.
            if (viewModel.uiState.first { !it.saving }.writeError == null) dialog = null
            // The reset lets the next save flip the key from false to true again.
            submitted = false
        }
    }
    // Clears any stale write error so a new dialog does not open showing the last failure.
    fun open(d: LotNotesDialog) {
        viewModel.clearWriteError()
        dialog = d
    }

    Scaffold(
        topBar = {
            LotHubTopBar(title = dealerName, onBack = onNavigateBack, actions = {
                TextButton(onClick = { open(LotNotesDialog.Note(null)) }) { Text("Add note") }
                TextButton(onClick = { open(LotNotesDialog.Contact) }) { Text("Add contact") }
            })
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // The spinner and the full-screen error appear only while both lists are empty;
                // once anything has loaded, the list stays and a load error shows as a banner.
                state.loading && state.notes.isEmpty() && state.contacts.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.loadError != null && state.notes.isEmpty() && state.contacts.isEmpty() -> EmptyState(
                    icon = Icons.AutoMirrored.Outlined.StickyNote2,
                    title = "Couldn't load lot notes",
                    subtitle = state.loadError,
                    actionLabel = "Retry",
                    onAction = { viewModel.refresh() },
                )
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = Spacing.lg)) {
                    state.loadError?.let { item { Banner(it, "Retry") { viewModel.refresh() } } }
                    // A write error shows as a banner only while no dialog is open; when a dialog
                    // is open, the dialog shows it, so it never appears twice.
                    state.writeError?.takeIf { dialog == null }?.let { item { Banner(it, "OK") { viewModel.clearWriteError() } } }
                    item { Text("Contacts", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = Spacing.sm)) }
                    if (state.contacts.isEmpty()) item { Text("No contacts yet") }
                    // Keying by id ties each card's composition to its record as items are added
                    // or deleted.
                    items(state.contacts, key = { it.id }) { contact ->
                        ContactCard(
                            contact,
                            onCall = { d ->
                                try {
                                    // The number goes into a tel: URI for ACTION_DIAL, which opens
                                    // the dialer with it filled in and does not place the call
                                    // itself.
                                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$d")))
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, "No app can place this call", Toast.LENGTH_SHORT).show()
                                }
                            },
                            onMail = { e ->
                                try {
                                    // ACTION_SENDTO with a mailto: URI matches only email apps;
                                    // when none is installed, startActivity throws
                                    // ActivityNotFoundException.
                                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$e")))
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, "No app can send this email", Toast.LENGTH_SHORT).show()
                                }
                            },
                            onDelete = { viewModel.deleteContact(contact.id) },
                        )
                    }
                    item { Text("Notes", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = Spacing.sm)) }
                    if (state.notes.isEmpty()) item { Text("No notes yet") }
                    items(state.notes, key = { it.id }) { note ->
                        Card(Modifier.fillMaxWidth().padding(vertical = Spacing.xs).clickable { open(LotNotesDialog.Note(note)) }) {
                            Row(Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(note.title, style = MaterialTheme.typography.titleSmall)
                                    if (note.body.isNotBlank()) Text(note.body)
                                    note.attribution?.let { Text("by $it", style = MaterialTheme.typography.labelSmall) }
                                }
                                // Deleting acts at once, with no confirmation; tapping the card
                                // opens the edit dialog instead.
                                IconButton(onClick = { viewModel.deleteNote(note.id) }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Delete note ${note.title}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialogs are drawn after the Scaffold; their error and saving values are read from the
    // view model's state on each recomposition.
    when (val d = dialog) {
        null -> Unit
        is LotNotesDialog.Note -> FormDialog(
            title = if (d.note == null) "New note" else "Edit note",
            labels = listOf("Title", "Note"),
            initial = listOf(d.note?.title.orEmpty(), d.note?.body.orEmpty()),
            error = state.writeError,
            saving = state.saving,
            onDismiss = { dialog = null },
        ) { (title, body) ->
            if (d.note == null) viewModel.addNote(title, body) else viewModel.updateNote(d.note.id, title, body)
            // Set after the write call, so the effect starts watching only after saving has been
            // raised.
            submitted = true
        }
        // The five values destructure in label order (name, role, phone, email, note) and go on
        // exactly as typed, blanks included.
        LotNotesDialog.Contact -> FormDialog(
            title = "New contact",
            labels = listOf("Name", "Role", "Phone", "Email", "Note"),
            initial = List(5) { "" },
            error = state.writeError,
            saving = state.saving,
            onDismiss = { dialog = null },
        ) { (name, role, phone, email, note) ->
            viewModel.addContact(name, role, phone, email, note)
            submitted = true
        }
    }
}

@Composable
private fun Banner(message: String, action: String, onAction: () -> Unit) {
    // The message takes the spare width, and the action button keeps its natural size at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onAction) { Text(action) }
    }
}

/**
 * Lists only the non-null, non-blank details under the name. Call uses contact.dialable rather
 * than the raw phone, so a contact without a dialable value gets no Call button; Email needs a
 * non-blank address.
 */
@Composable
private fun ContactCard(contact: StoreContact, onCall: (String) -> Unit, onMail: (String) -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = Spacing.xs)) {
        Row(Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(contact.name, style = MaterialTheme.typography.titleSmall)
                listOfNotNull(contact.role, contact.phone, contact.email, contact.note)
                    .filter { it.isNotBlank() }
                    .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                Row {
                    contact.dialable?.let { d -> TextButton(onClick = { onCall(d) }) { Text("Call") } }
                    contact.email?.takeIf { it.isNotBlank() }?.let { e -> TextButton(onClick = { onMail(e) }) { Text("Email") } }
                }
            }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete contact ${contact.name}") }
        }
    }
}

/** A dialog of text fields; [onSave] gets their values in order. */
@Composable
private fun FormDialog(
    title: String,
    labels: List<String>,
    initial: List<String>,
    error: String?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    // values starts from initial and from then on belongs to the dialog; each edit replaces the
    // list with a copy holding the changed field, so Compose sees a new value.
    var values by remember { mutableStateOf(initial) }
    // Save is disabled while saving, which blocks a second submit until the first write ends;
    // Cancel and a dismiss request close the dialog at any time.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Fields are matched to values by index, so initial needs at least as many entries
                // as labels.
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(
                        value = values[i],
                        onValueChange = { v -> values = values.toMutableList().also { it[i] = v } },
                        label = { Text(label) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(values) }, enabled = !saving) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
