package com.pridaro.lothub.ui.camera

/**
 * State of the in-app camera: starting, waiting for the camera permission, failed, or ready to
 * shoot with its zoom stops, enhancement switch and capture progress.
 */
sealed interface CameraUiState {
    data class Loading(val label: String) : CameraUiState
    data class PermissionNeeded(val permanentlyDenied: Boolean) : CameraUiState
    data class Error(val kind: CameraErrorKind) : CameraUiState
    data class Ready(
        val zoomStops: List<ZoomStop>,
        val zoomRatio: Float,
        val enhancementAvailable: Boolean,
        val enhancementEnabled: Boolean,
        val capturing: Boolean,
    ) : CameraUiState
}
