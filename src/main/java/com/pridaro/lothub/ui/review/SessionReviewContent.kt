/*
 * Lays out the session review screen as one column: an optional video strip, then a placement
 * chooser and action bar, then the gallery hand-pick section. The chooser and action bar appear
 * once the load has succeeded, or has found no photos while videos exist. The values of the passed
 * states are read on each recomposition. User actions go straight to view model methods or to the
 * photo picker launcher. Cancel instead goes through requestCancel together with the
 * cancel-confirm flag.
 */
package com.pridaro.lothub.ui.review

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pridaro.lothub.ui.common.ManualAddSection
import com.pridaro.lothub.ui.common.ManualAddState
import com.pridaro.lothub.ui.common.PhotoPlacementChooser
import com.pridaro.lothub.ui.theme.Spacing

@Composable
@Suppress("LongParameterList")
internal fun SessionReviewContent(
    state: State<SessionReviewUiState>,
    videoStrip: State<VideoStripState>,
    viewModel: SessionReviewViewModel,
    onBack: () -> Unit,
    pickPhotos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    showCancelConfirm: MutableState<Boolean>,
    manualAdd: State<ManualAddState>,
) {
    // Reading .value here subscribes this composable to both states, so a change in either
    // recomposes the whole column.
    val s = state.value
    val videos = videoStrip.value
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment =
            Alignment.Start,
    ) {
        // The strip shows only when video is enabled and there is something to report: a clip, an
        // import in progress, or a failure; for example, count 0, importing false and failed 1
        // still shows it.
        if (
            videos.enabled &&
            (videos.count > 0 || videos.importing || videos.failed > 0)
        ) {
            SessionVideoStrip(videos)
        }
        // This block needs Success, or Empty that still has videos; in the Empty case the chooser
        // is skipped and the bar gets zero photos.
        if (
            s is SessionReviewUiState.Success ||
            (s is SessionReviewUiState.Empty && videos.count > 0)
        ) {
            (s as? SessionReviewUiState.Success)?.let { success ->
                if (success.canChoosePlacement) {
                    val existing = success.existingCount
                    // Builds the wording: existingCount 1 gives "1 photo", while 0 or 3 give "0
                    // photos" or "3 photos".
                    val plural = if (existing == 1) "" else "s"
                    // Disabled while an attach is in progress.
                    PhotoPlacementChooser(
                        question =
                            "This car already has $existing photo$plural. Put these:",
                        value = success.placement,
                        onValueChange = viewModel::setPlacement,
                        enabled = !success.attaching,
                    )
                }
            }
            // Falls back to 0 in the Empty-with-videos case, which has no photo selection.
            val photoCount = (s as? SessionReviewUiState.Success)?.selectedCount ?: 0
            // isAttaching is false whenever the state is not Success; cancel passes onBack, the
            // state and the confirm flag to requestCancel.
            ReviewActionBar(
                photoCount = photoCount,
                videoCount = videos.count,
                isAttaching = (s as? SessionReviewUiState.Success)?.attaching == true,
                onConfirm = viewModel::confirm,
                onTakeMorePhotos = viewModel::takeMorePhotos,
                onRefresh = viewModel::load,
                onCancel = {
                    requestCancel(
                        onBack,
                        state,
                        showCancelConfirm,
                    )
                },
            )
        }
        // Unlike the action bar, the hand-pick section stays available on Empty even with no
        // videos.
        if (s is SessionReviewUiState.Success || s is SessionReviewUiState.Empty) {
            // The picker request asks for still images only; the picked Uris arrive through the
            // launcher the caller registered.
            ManualAddSection(
                state = manualAdd.value,
                onAddPhotos = {
                    pickPhotos.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                modifier = Modifier.padding(bottom = Spacing.lg),
                label = "Add from gallery",
                supportingText =
                    "Auto-detection off? Hand-pick the exact photos and attach " +
                        "them straight to this vehicle.",
            )
        }
    }
}
