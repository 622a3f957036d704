package com.pridaro.lothub.ui.review

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RadioButtonUnchecked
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil.compose.AsyncImage
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Reviews the photos (and videos) shot since the camera opened: pick, order and attach them to the
 * posting, add more from the gallery, shoot more, or discard the shoot.
 */
@Composable
fun SessionReviewScreen(
    vm: SessionReviewViewModel,
    onBack: () -> Unit,
    onAttach: (attachedCount: Int, hasExistingPhotos: Boolean) -> Unit,
) {
    val state = vm.uiState.collectAsState()
    val videoStrip = vm.videoStrip.collectAsState()
    val manualAdd = vm.manualAdd.collectAsState()
    val showCancelConfirm = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) {
        vm.addManualPhotos(it)
    }
    // New captures merge in while the screen is shown.
    DisposableEffect(vm) {
        vm.startWatching()
        StopWatchingOnDispose(vm)
    }
    LaunchedEffect(vm) { vm.attached.collect { onAttach(it.count, it.hasExistingPhotos) } }
    LaunchedEffect(vm) { vm.discarded.collect { onBack() } }
    LaunchedEffect(vm) { vm.toast.collect { snackbarHostState.showSnackbar(it) } }
    BackHandler { requestCancel(onBack, state, showCancelConfirm) }

    Scaffold(
        topBar = { LotHubTopBar("Review photos", onBack = { requestCancel(onBack, state, showCancelConfirm) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val s = state.value) {
            SessionReviewUiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is SessionReviewUiState.Error ->
                if (s.permissionDenied) {
                    EmptyState(
                        icon = Icons.Filled.PhotoLibrary,
                        title = "Photo access needed",
                        subtitle = "Allow access to photos and videos to review this shoot.",
                        modifier = Modifier.padding(padding),
                        actionLabel = "Try again",
                        onAction = vm::load,
                    )
                } else {
                    ErrorState(ErrorKind.Server, onRetry = vm::load, modifier = Modifier.padding(padding))
                }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(padding),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                if (s is SessionReviewUiState.Success) {
                    itemsIndexed(s.photos, key = { _, photo -> photo.mediaId }) { index, photo ->
                        ReviewPhotoTile(index, photo, last = index == s.photos.lastIndex, enabled = !s.attaching, vm)
                    }
                } else {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "No new photos since the camera opened.",
                            modifier = Modifier.padding(Spacing.lg),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    SessionReviewContent(state, videoStrip, vm, onBack, pickPhotos, showCancelConfirm, manualAdd)
                }
            }
        }
    }

    if (showCancelConfirm.value) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm.value = false },
            title = { Text("Discard this shoot?") },
            text = { Text("The photos stay in your camera roll; they won't be attached to this vehicle.") },
            confirmButton = {
                TextButton(onClick = { showCancelConfirm.value = false; vm.discard() }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelConfirm.value = false }) { Text("Keep reviewing") }
            },
        )
    }
}

/** One photo: tap to select or deselect it, arrows to move it. */
@Composable
private fun ReviewPhotoTile(index: Int, photo: ReviewPhoto, last: Boolean, enabled: Boolean, vm: SessionReviewViewModel) {
    val label = "Photo ${index + 1}"
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .toggleable(value = photo.selected, enabled = enabled, onValueChange = { vm.toggleSelected(photo.mediaId) })
                .semantics { contentDescription = label },
        ) {
            AsyncImage(model = photo.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Icon(
                if (photo.selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(Spacing.xs),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            IconButton(onClick = { vm.moveUp(index) }, enabled = enabled && index > 0) {
                Icon(Icons.Filled.ArrowUpward, contentDescription = "Move $label earlier")
            }
            IconButton(onClick = { vm.moveDown(index) }, enabled = enabled && !last) {
                Icon(Icons.Filled.ArrowDownward, contentDescription = "Move $label later")
            }
        }
    }
}

/** The shoot's videos: how many were attached, an import in progress, and failures. */
@Composable
internal fun SessionVideoStrip(videos: VideoStripState) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm)) {
        Text(
            if (videos.count == 1) "1 video" else "${videos.count} videos",
            style = MaterialTheme.typography.titleSmall,
        )
        if (videos.importing) Text("Importing videos…", style = MaterialTheme.typography.bodySmall)
        if (videos.failed > 0) {
            Text(
                if (videos.failed == 1) "1 video couldn't be attached" else "${videos.failed} videos couldn't be attached",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Attach, take more, refresh and cancel. */
@Composable
internal fun ReviewActionBar(
    photoCount: Int,
    videoCount: Int,
    isAttaching: Boolean,
    onConfirm: () -> Unit,
    onTakeMorePhotos: () -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        val photos = if (photoCount == 1) "1 photo" else "$photoCount photos"
        val videos = if (videoCount == 1) "1 video" else "$videoCount videos"
        Button(
            onClick = onConfirm,
            enabled = !isAttaching && photoCount + videoCount > 0,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    isAttaching -> "Attaching…"
                    videoCount > 0 && photoCount > 0 -> "Attach $photos and $videos"
                    videoCount > 0 -> "Attach $videos"
                    else -> "Attach $photos"
                },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            OutlinedButton(onClick = onTakeMorePhotos, enabled = !isAttaching) { Text("Take more") }
            OutlinedButton(onClick = onRefresh, enabled = !isAttaching) { Text("Refresh") }
            TextButton(onClick = onCancel, enabled = !isAttaching) { Text("Cancel") }
        }
    }
}

/** Leaving a review with photos on it asks first; with nothing to lose it just goes back. */
internal fun requestCancel(
    onBack: () -> Unit,
    state: State<SessionReviewUiState>,
    showCancelConfirm: MutableState<Boolean>,
) {
    when (val s = state.value) {
        is SessionReviewUiState.Success -> if (!s.attaching) showCancelConfirm.value = true
        else -> onBack()
    }
}

/**
 * Returned from a DisposableEffect so leaving composition calls stopWatching on the view model.
 */
private class StopWatchingOnDispose(
    private val viewModel: SessionReviewViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopWatching()
    }
}
