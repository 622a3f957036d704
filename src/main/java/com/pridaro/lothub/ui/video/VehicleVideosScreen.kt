/*
 * Shows a car's staged video clips from the view model's state and passes each user action back to
 * it as a call. Clips arrive two ways, from the system video picker and from the camera app, and
 * both go to addClips; a failed or cancelled capture goes to notifyCaptureFailed instead. Three
 * one-shot flows from the view model are collected while the screen is composed: an upload start
 * leaves the screen, a reshoot request opens the camera, and each message becomes a snackbar.
 * Quality is re-read on every resume.
 */
package com.pridaro.lothub.ui.video

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.MediaStore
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * A car's staged video clips: record or pick clips, order them, remove or reshoot one, and upload
 * them, with the upload's progress.
 */
@Composable
fun VehicleVideosScreen(
    vm: VehicleVideosViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // Recomposes on each new state; until the state is Ready the screen shows only a spinner.
    val state by vm.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Cancelling the picker delivers an empty list, and that list still goes to addClips.
    val pickClips = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        vm.addClips(it)
    }
    // The camera app saves the clip itself and hands back its uri.
    val recordClip = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A non-OK result and a missing uri both count as a failed capture, so backing out of the
        // camera also reaches notifyCaptureFailed.
        if (result.resultCode == Activity.RESULT_OK && uri != null) vm.addClips(listOf(uri)) else vm.notifyCaptureFailed()
    }
    // Shared by the Record button and by reshoot requests, so both report a failure the same way
    // when no app handles ACTION_VIDEO_CAPTURE.
    val record = {
        try {
            recordClip.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        } catch (_: ActivityNotFoundException) {
            vm.notifyCaptureFailed()
        }
    }
    // Runs on every resume, including the return from the camera or the picker, so the quality
    // shown is re-read after each time the screen was left.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshQuality() }
    // Keyed on vm, so each collector restarts only for a new view model instance, and collection
    // stops when the screen leaves composition.
    LaunchedEffect(vm) { vm.uploadStarted.collect { onDone() } }
    LaunchedEffect(vm) { vm.reshootRequested.collect { record() } }
    // showSnackbar suspends until the message is dismissed or times out, so messages are shown one
    // after another rather than replacing each other.
    LaunchedEffect(vm) { vm.toast.collect { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = { LotHubTopBar("Videos", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val s = state) {
            VehicleVideosUiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is VehicleVideosUiState.Ready -> Column(Modifier.fillMaxSize().padding(padding)) {
                Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    Text(
                        (if (s.clipCount == 1) "1 clip" else "${s.clipCount} clips") + " · ${s.quality.label} quality",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Only the first true branch shows, so while uploading the Wi-Fi, attention
                    // and auto-upload lines are hidden; when no branch is true, no status line
                    // appears.
                    when {
                        s.isUploading -> {
                            // With percent 42 and a detail of "2 of 3" this reads "Uploading · 42%
                            // · 2 of 3"; a null part drops its separator as well.
                            Text("Uploading" + (s.percent?.let { " · $it%" } ?: "") + (s.uploadDetail?.let { " · $it" } ?: ""))
                            // A known percent drives a determinate bar, so 42 becomes 0.42;
                            // without one the bar is indeterminate.
                            s.percent?.let { LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth()) }
                                ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        s.waitingForWifi -> Text("Waiting for Wi-Fi to upload")
                        s.needsAttention -> Text("The upload needs attention — check the Sync screen.", color = MaterialTheme.colorScheme.error)
                        !s.autoUploadOn && s.hasClips -> Text("Auto-upload is off — tap Upload videos to send.")
                    }
                    // Checked apart from the status line, so it can appear under any of those
                    // lines.
                    if (s.hasFailedClip) {
                        Text("A clip couldn't be uploaded — reshoot or remove it.", color = MaterialTheme.colorScheme.error)
                    }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // clientRef keys keep each row tied to its clip across moves and removals;
                    // LazyColumn requires these keys to be unique.
                    itemsIndexed(s.clips, key = { _, clip -> clip.clientRef }) { index, clip ->
                        val label = "clip ${index + 1}"
                        Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Clip ${index + 1}", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    when {
                                        // failed is checked first, so a clip marked both failed
                                        // and uploaded reads Upload failed; sizes use decimal
                                        // megabytes, so 2,500,000 bytes reads 2.5 MB, formatted in
                                        // the default locale.
                                        clip.failed -> "Upload failed"
                                        clip.uploaded -> "Uploaded"
                                        else -> clip.sizeBytes?.let { "%.1f MB".format(it / 1_000_000.0) } ?: "Waiting to upload"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The bounds stop index 0 from moving up and the last index from
                            // moving down, so with a single clip both arrows are disabled.
                            IconButton(onClick = { vm.moveUp(index) }, enabled = index > 0) {
                                Icon(Icons.Filled.ArrowUpward, contentDescription = "Move $label up")
                            }
                            IconButton(onClick = { vm.moveDown(index) }, enabled = index < s.clips.lastIndex) {
                                Icon(Icons.Filled.ArrowDownward, contentDescription = "Move $label down")
                            }
                            // Reshoot and remove have no enabled condition, so they stay usable
                            // during an upload.
                            IconButton(onClick = { vm.reshoot(index) }) {
                                Icon(Icons.Filled.Videocam, contentDescription = "Reshoot $label")
                            }
                            IconButton(onClick = { vm.remove(index) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "Remove $label")
                            }
                        }
                    }
                    // The action buttons are the list's last item, so they scroll below the clips
                    // instead of staying fixed.
                    item {
                        Column(Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            // Disabled when there are no clips or while an upload runs.
                            Button(
                                onClick = vm::uploadNow,
                                enabled = s.hasClips && !s.isUploading,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Upload videos") }
                            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                                OutlinedButton(onClick = record) { Text("Record video") }
                                OutlinedButton(onClick = {
                                    pickClips.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                                }) { Text("Add from gallery") }
                            }
                        }
                    }
                }
            }
        }
    }
}
