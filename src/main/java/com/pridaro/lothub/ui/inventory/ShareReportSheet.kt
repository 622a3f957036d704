package com.pridaro.lothub.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pridaro.lothub.data.model.StoreContact
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Sheet for sharing a store's missing-photos report link. The operator picks
 * the condition, notes and sort filters, an optional minimum days in stock,
 * and the reachable contacts to send the link to; [onSend] gets the filters
 * and the chosen contacts (none when sharing another way). The screen does
 * the sending and reports back [busy] and [error].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareReportSheet(
    storeName: String,
    contacts: List<StoreContact>,
    contactsLoading: Boolean,
    busy: Boolean,
    error: String?,
    onSend: (ReportShareFilters, selectedContacts: List<StoreContact>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet opens straight to full height and has no half-open stop where the buttons could
    // sit off screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The report's filter draft: all cars, stock order by default.
    var condition by rememberSaveable { mutableStateOf("all") }
    var notes by rememberSaveable { mutableStateOf("all") }
    var sort by rememberSaveable { mutableStateOf("stock") }
    var daysText by rememberSaveable { mutableStateOf("") }

    // Which contacts to send the link to, by contact id. Only contacts with a
    // dialable number or an email are offered.
    var selectedIds by rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // A blank email counts as no email, but any non-null dialable counts, so a contact with only a
    // dialable number is offered for texting.
    val reachable = contacts.filter { it.dialable != null || !it.email.isNullOrBlank() }
    // Stale ids are dropped here: if a picked contact leaves the list or loses its phone and
    // email, it stays in selectedIds but never reaches onSend. The order follows the contact list,
    // not the order of taps.
    val selected = reachable.filter { it.id in selectedIds }
    // The label names the channel only when every pick shares it. For example, two email contacts
    // and one text-only contact give "Send to 3", and two text-only contacts give "Text 2". "Send"
    // shows only while the button is disabled for having no picks.
    val sendLabel = when {
        selected.isEmpty() -> "Send"
        selected.all { !it.email.isNullOrBlank() } -> "Email ${selected.size}"
        selected.all { it.email.isNullOrBlank() } -> "Text ${selected.size}"
        else -> "Send to ${selected.size}"
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // A large text size can outgrow the sheet; scroll rather than
                // clip the filters or the Send button.
                .verticalScroll(rememberScrollState())
                // Ride above the keyboard while the days-in-stock field is
                // focused, so its row and the Send button stay reachable.
                .imePadding()
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text("Send missing-photos report", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "A link to $storeName's cars with no photos on file, with our notes. Anyone " +
                    "with the link can open it, no sign-in. It opens with the filters you pick here.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Who to send it to: the store's contacts that have a phone or email.
            Text("Send to", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            when {
                contactsLoading -> {
                    // Say contacts are loading rather than show an empty list
                    // that reads as "no contacts".
                    Text(
                        "Loading contacts…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                reachable.isEmpty() -> {
                    // No contact to send to isn't a hard stop: the link can
                    // still be shared another way.
                    Text(
                        "No contacts with a phone or email in this store's lot notes yet. " +
                            "Add one there, or share another way below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    reachable.forEach { contact ->
                        val picked = contact.id in selectedIds
                        // Email wins when a contact has both, matching the label rule above. The
                        // text line shows the phone as stored and falls back to dialable only when
                        // phone is null.
                        val via = if (contact.email.isNullOrBlank()) "text ${contact.phone ?: contact.dialable}" else "email ${contact.email}"
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 48.dp)
                                .toggleable(
                                    value = picked,
                                    role = Role.Checkbox,
                                    onValueChange = { checked ->
                                        selectedIds = if (checked) selectedIds + contact.id else selectedIds - contact.id
                                    },
                                )
                                // One spoken unit per row: the name and how
                                // they'll get the report travel together.
                                .semantics { contentDescription = "${contact.name}, $via" },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Passing null leaves the box as display only, so one tap toggles the
                            // row once.
                            Checkbox(checked = picked, onCheckedChange = null) // a11y: row is toggleable
                            Spacer(Modifier.width(Spacing.sm))
                            Column {
                                Text(
                                    buildString {
                                        append(contact.name)
                                        // A role is added only when it isn't blank, giving "Name ·
                                        // Role" or just the name.
                                        contact.role?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it) }
                                    },
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(via, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // Only the first value of each pair leaves the sheet. The second is display text, so a
            // label can change without changing the filters.
            ChoiceRow(
                label = "Condition",
                options = listOf("all" to "All", "new" to "New", "used" to "Used"),
                selected = condition,
                onSelect = { condition = it },
            )
            ChoiceRow(
                label = "Notes",
                options = listOf("all" to "All", "with" to "With notes", "without" to "Without notes"),
                selected = notes,
                onSelect = { notes = it },
            )
            ChoiceRow(
                label = "Sort",
                options = listOf(
                    "stock" to "Stock #",
                    "days" to "Longest in stock",
                    "newest" to "Newest arrivals",
                    "make" to "Make and model",
                ),
                selected = sort,
                onSelect = { sort = it },
            )

            OutlinedTextField(
                value = daysText,
                onValueChange = { v -> daysText = v.filter { it.isDigit() }.take(4) },
                label = { Text("Days in stock at least") },
                placeholder = { Text("Optional") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )

            // The error sits right above the buttons, so a failed send shows next to where the
            // operator retries.
            if (error != null) {
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(Spacing.xs))

            // The filters are read at tap time, so edits made just before the tap are included.
            Button(
                onClick = { onSend(filters(condition, notes, daysText, sort), selected) },
                enabled = !busy && selected.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                    .semantics { contentDescription = "Send the report link to the selected contacts" },
            ) {
                SendButtonLabel(busy, sendLabel)
            }

            // No contacts selected: the filters go up with an empty list so the
            // link is shared another way.
            OutlinedButton(
                onClick = { onSend(filters(condition, notes, daysText, sort), emptyList()) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp)
                    .semantics { contentDescription = "Share the report link another way" },
            ) { Text("Share another way…") }
        }
    }
}

/**
 * An empty days field gives null, meaning no minimum. Leading zeros fold away, so "007" gives 7,
 * and four digits can't overflow Int.
 */
private fun filters(condition: String, notes: String, daysText: String, sort: String) =
    ReportShareFilters(condition, notes, daysText.toIntOrNull(), sort)

/** The Send button's content: a small spinner while [busy], else [label]. */
@Composable
private fun SendButtonLabel(busy: Boolean, label: String) {
    if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text(label)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The chips sit in a FlowRow so they wrap onto as many lines as they need.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        // Vertical spacing applies between wrapped lines, so four sort chips on a narrow screen
        // still stay apart.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            // The destructured label shadows the row's label parameter; inside this loop it is the
            // chip text.
            options.forEach { (value, label) ->
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(label) },
                    modifier = Modifier.defaultMinSize(minHeight = 40.dp),
                )
            }
        }
    }
}
