package com.pridaro.lothub.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.relativeTime
import com.pridaro.lothub.ui.common.syncErrorMessage
import com.pridaro.lothub.ui.common.videoSyncErrorMessage
import com.pridaro.lothub.ui.theme.Spacing
import java.time.Instant
import kotlinx.coroutines.launch

/** Every car's photo and video upload state, grouped, with retry, sync-now and clean-up actions. */
@Composable
fun SyncHubScreen(viewModel: SyncHubViewModel, onBack: () -> Unit) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    fun tell(message: String) {
        scope.launch { snackbar.showSnackbar(message) }
    }

    Scaffold(
        topBar = { LotHubTopBar(title = "Sync", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        when (val state = uiState) {
            SyncHubUiState.Empty -> EmptyState(
                icon = Icons.Filled.CloudDone,
                title = "Nothing to sync",
                subtitle = "Photos and videos you send from this phone show up here.",
                modifier = Modifier.padding(pad),
            )
            is SyncHubUiState.Content -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                item {
                    val s = state.summary
                    Text("${s.synced} synced · ${s.inProgress} in progress · ${s.waiting} waiting · ${s.needsAttention} need attention")
                }
                if (state.videoWaitingForWifi) {
                    item { Text("Videos are waiting for Wi-Fi.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            OutlinedButton(onClick = {
                                val n = viewModel.syncNow()
                                tell(if (n == 0) "Nothing waiting to sync" else "Syncing $n now")
                            }) { Text("Sync now") }
                            if (state.summary.needsAttention > 0) {
                                OutlinedButton(onClick = viewModel::retryAll) { Text("Retry all") }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            if (state.hasPendingVideos) {
                                OutlinedButton(onClick = {
                                    val n = viewModel.uploadPendingVideos()
                                    tell(if (n == 0) "No videos waiting" else "Uploading videos for $n ${if (n == 1) "car" else "cars"}")
                                }) { Text("Upload pending videos") }
                            }
                            if (state.summary.synced > 0) {
                                OutlinedButton(onClick = {
                                    viewModel.clearFinishedRecords { n -> tell("Cleared $n finished ${if (n == 1) "record" else "records"}") }
                                }) { Text("Clear finished") }
                            }
                        }
                    }
                }
                val entries = state.rows.groupBy { it.group }.toSortedMap(compareBy { it.sortOrder })
                    .flatMap { (group, rows) -> listOf(SyncListEntry.Header(group, rows.size)) + rows.map { SyncListEntry.Row(it) } }
                items(entries) { entry ->
                    when (entry) {
                        is SyncListEntry.Header -> Text(
                            "${entry.group.heading} (${entry.count})",
                            modifier = Modifier.padding(top = Spacing.md),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        is SyncListEntry.Row -> SyncRow(entry.row, onRetry = { viewModel.retry(entry.row.postingId, entry.row.mediaType) })
                    }
                }
            }
        }
    }
}

@Composable
private fun SyncRow(row: SyncHubRowUi, onRetry: () -> Unit) {
    val visual = visualFor(row.state)
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Icon(visual.icon, contentDescription = visual.description, tint = visual.tint, modifier = Modifier.size(24.dp))
            Column(Modifier.weight(1f).padding(start = Spacing.md)) {
                val kind = if (row.mediaType == SyncMediaType.VIDEO) "Video" else "Photos"
                Text("${row.stockLabel} · $kind", style = MaterialTheme.typography.titleSmall)
                row.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text(statusText(row), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val total = row.newToUpload
                if (total != null && total > 0) {
                    LinearProgressIndicator(
                        progress = { ((row.uploadedSoFar ?: 0).toFloat() / total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs),
                    )
                }
            }
            if (row.state == SyncState.NEEDS_ATTENTION) {
                TextButton(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

private fun statusText(row: SyncHubRowUi): String = when (row.state) {
    SyncState.NEEDS_ATTENTION ->
        if (row.mediaType == SyncMediaType.VIDEO) videoSyncErrorMessage(row.lastError) else syncErrorMessage(row.lastError)
    SyncState.UPLOADING -> row.detail ?: "Uploading"
    SyncState.QUEUED -> row.detail ?: "Waiting to upload"
    SyncState.WAITING_NOT_SWITCHED_ON -> "Waiting for the store to be switched on"
    SyncState.SYNCED, SyncState.IDLE -> {
        val ago = relativeTime(Instant.ofEpochMilli(row.updatedAt).toString())
        val change = row.change?.let { " · ${it.added} added, ${it.removed} removed" }.orEmpty()
        "Synced" + ago?.let { " $it" }.orEmpty() + change
    }
}

private fun visualFor(state: SyncState): SyncVisual = when (state) {
    SyncState.NEEDS_ATTENTION -> SyncVisual(Icons.Filled.ErrorOutline, "Needs attention", Color(0xFFB3261E))
    SyncState.QUEUED, SyncState.UPLOADING -> SyncVisual(Icons.Filled.CloudUpload, "In progress", Color(0xFF2F6FB3))
    SyncState.WAITING_NOT_SWITCHED_ON -> SyncVisual(Icons.Filled.PauseCircle, "Waiting", Color(0xFF8A5D12))
    SyncState.SYNCED, SyncState.IDLE -> SyncVisual(Icons.Filled.CloudDone, "Synced", Color(0xFF2F8A5B))
}
