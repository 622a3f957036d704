/*
 * Builds a Compose screen that loads recipients and previously sent messages from a
 * MessagesRepository, lets the user pick one recipient, type up to MAX_CHARS characters and send,
 * then lists sent messages with whether each was seen. On first composition, load() fetches
 * recipients and then the sent list, while the body switches between a spinner, an error with
 * retry, and the form. After a successful send, only the sent list is fetched again, through
 * refreshSent, which keeps at most SENT_SHOWN items. Names from the loaded recipients label both
 * the send confirmation and each sent row.
 */
package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.data.model.MessagesRepository
import com.pridaro.lothub.data.model.SentMessage
import com.pridaro.lothub.data.model.TeamMember
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Send-message screen. Recipient picker, a message box, Send and the most recent
 * sent messages with their read receipts.
 */
@Composable
fun SendMessageScreen(
    repository: MessagesRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the retry and the send coroutines run in this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var people by remember { mutableStateOf<List<TeamMember>>(emptyList()) }
    var sent by remember { mutableStateOf<List<SentMessage>>(emptyList()) }
    // Starts true so the very first frame shows the spinner before the LaunchedEffect below has
    // run.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // A failed recipients call sets loadError but does not stop the sent-list fetch; loading is
    // cleared only after both calls return.
    suspend fun load() {
        loading = true
        loadError = null
        when (val r = repository.recipients()) {
            is ApiResult.Success -> people = r.data
            is ApiResult.HttpError -> loadError = r.message
            is ApiResult.NetworkError -> loadError = "No connection. Check your signal and try again."
        }
        // A failed fetch here is silent: sent keeps whatever it held before.
        refreshSent(repository) { sent = it }
        loading = false
    }
    // The Unit key runs load once when the screen enters composition, not again on recomposition.
    LaunchedEffect(Unit) { load() }

    // Maps userId to display name, using "Unnamed" when fullName is null. If two members share a
    // userId, associate keeps the later one. The map is rebuilt when either people or sent
    // changes.
    val names = remember(people, sent) { people.associate { it.userId to (it.fullName ?: "Unnamed") } }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LotHubTopBar("Send a message", onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "It pops up on their phone over whatever they are doing and stays until they " +
                    "tap \"Got it\". Phones check about every 15 minutes, and straight away when the app is opened. " +
                    "There is no reply.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Branch order matters: the spinner wins while loading, so a stale loadError stays
            // hidden during a retry until load has cleared it.
            when {
                loading -> Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator() }

                loadError != null -> Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // The !! is needed because loadError is a delegated var, which cannot be
                    // smart-cast even after the null check above.
                    Text(loadError!!, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { scope.launch { load() } }) { Text("Try again") }
                }

                else -> {
                    Text("To", style = MaterialTheme.typography.labelLarge)
                    // The card below is still drawn when the list is empty.
                    if (people.isEmpty()) Text("There is nobody else active to message.")
                    Card(modifier = Modifier.fillMaxWidth()) {
                        RecipientList(people, selectedId) { selectedId = it }
                    }

                    OutlinedTextField(
                        value = text,
                        onValueChange = { if (it.length <= MAX_CHARS) text = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                        label = { Text("Message") },
                        supportingText = { Text("${text.length} of $MAX_CHARS") },
                        minLines = 3,
                    )

                    status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

                    // The enabled rule below requires non-blank text, so the trimmed body is never
                    // empty. The return@Button only exits the click lambda when no recipient is
                    // selected.
                    Button(
                        onClick = {
                            val to = selectedId ?: return@Button
                            val body = text.trim()
                            scope.launch {
                                sending = true
                                status = null
                                // Only the result type is used. On success the text is cleared but
                                // the selected recipient is kept, so a follow-up message goes to
                                // the same person.
                                when (repository.send(to, body)) {
                                    is ApiResult.Success -> {
                                        // Falls back to "them" when the recipient id is not among
                                        // the loaded people.
                                        status = "Sent to ${names[to] ?: "them"}."
                                        text = ""
                                        refreshSent(repository) { sent = it }
                                    }
                                    is ApiResult.HttpError -> status = "Could not send. Try again."
                                    is ApiResult.NetworkError ->
                                        status = "No connection. Check your signal and try again."
                                }
                                // Reached after every branch, so the button is re-enabled whether
                                // the send succeeded or failed.
                                sending = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending && selectedId != null && text.isNotBlank(),
                    ) { Text(if (sending) "Sending..." else "Send") }

                    Text(
                        "Sent messages",
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(top = Spacing.md),
                    )
                    if (sent.isEmpty()) {
                        Text("Nothing sent yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // names returns null for a recipient no longer in people, which SentMessageRow
                    // shows as "someone no longer active".
                    sent.forEach { msg -> SentMessageRow(msg, names[msg.toUserId]) }
                }
            }
        }
    }
}

/**
 * Calls set only on success and passes the first SENT_SHOWN entries in the order the repository
 * returned them. On any error the caller's list is left alone.
 */
private suspend fun refreshSent(repository: MessagesRepository, set: (List<SentMessage>) -> Unit) {
    val r = repository.sent()
    if (r is ApiResult.Success) set(r.data.take(SENT_SHOWN))
}

private const val MAX_CHARS = 1000
private const val SENT_SHOWN = 20

private val WHEN_FORMAT = DateTimeFormatter.ofPattern("MMM d, h:mm a")

/**
 * Parses an ISO string with an offset and shows it in the device's zone. Any parse failure, such
 * as a value without an offset, returns the original string unchanged.
 */
private fun formatWhen(iso: String): String =
    runCatching {
        // WHEN_FORMAT gives abbreviated month, day and 12-hour time with an AM/PM marker, using
        // the default locale.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(WHEN_FORMAT)
    }.getOrDefault(iso)

@Composable
private fun SentMessageRow(msg: SentMessage, toName: String?) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "To ${toName ?: "someone no longer active"}",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(msg.body, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Sent ${formatWhen(msg.createdAt)}${msg.sentByName?.let { " by $it" }.orEmpty()}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Text returns Unit, which is non-null, so the elvis branch runs only when
            // acknowledgedAt is null and never as well as "Seen".
            msg.acknowledgedAt?.let {
                Text(
                    "Seen ${formatWhen(it)}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } ?: Text(
                "Not seen yet",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
