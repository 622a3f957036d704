/*
 * Draws the camera screen body inside the scaffold padding. The current CameraUiState picks
 * loading, permission, error or ready content, and a top overlay is drawn in every state. The
 * caller supplies the launcher, context, view model, preview view and state holders, and the
 * object is then called like a composable through invoke. Capture, zoom, enhancement, grid and
 * retry actions go to the view model. The details flag and gallery opening are handled here.
 */
package com.pridaro.lothub.ui.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The fields hold State objects rather than plain values, so the .value reads inside invoke let
 * recomposition follow changes to the UI state and the grid flag.
 */
private class CameraScreenContent(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val viewModel: CameraViewModel,
    private val previewView: PreviewView,
    private val onBack: () -> Unit,
    private val state: State<CameraUiState>,
    private val gridOn: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val showDetails: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Binding uiState in the when smart-casts each branch, which exposes that state's own
            // fields such as label, permanentlyDenied and kind.
            when (val uiState = state.value) {
                is CameraUiState.Loading -> {
                    LoadingState(label = uiState.label)
                }

                is CameraUiState.PermissionNeeded -> {
                    // onRequest asks again for every permission in
                    // CameraPermissions.requiredPermissions. onSettings opens this app's system
                    // details screen, addressed by a package URI built from the package name.
                    PermissionNeeded(
                        permanentlyDenied = uiState.permanentlyDenied,
                        onRequest = {
                            launcher.launch(CameraPermissions.requiredPermissions)
                        },
                        onSettings = {
                            val intent =
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                )
                            context.startActivity(intent)
                        },
                    )
                }

                is CameraUiState.Error -> {
                    CameraErrorState(kind = uiState.kind, onRetry = { viewModel.retry() })
                }

                is CameraUiState.Ready -> {
                    // gridOn is read here and again in the overlay, so the preview grid and the
                    // overlay always see the same value.
                    ReadyState(
                        state = uiState,
                        previewView = previewView,
                        gridEnabled = gridOn.value,
                        onCapture = { viewModel.capture() },
                        onEnhancementToggle = { viewModel.setEnhancementEnabled(it) },
                        onZoomSelected = { viewModel.setZoomRatio(it) },
                        onZoomPinch = { viewModel.onPinchZoom(it) },
                    )
                }
            }

            // The overlay is declared after the state content, so the Box draws it on top. It
            // aligns itself to the top centre, overriding the Box default of TopStart.
            CameraTopOverlay(
                onBack = onBack,
                onOpenGallery = { openGallery(context, snackbarHostState) },
                onShowCaptureDetails = { showDetails.value = true },
                gridEnabled = gridOn.value,
                onToggleGrid = { viewModel.toggleGridLines() },
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}
