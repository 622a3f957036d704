package com.pridaro.lothub.ui.camera

/**
 * State of the camera details: still loading, failed, or the loaded device name,
 * its modes, zoom ranges and enhancement mode.
 */
sealed interface CameraDetailsState {
    data object Loading : CameraDetailsState
    data object Error : CameraDetailsState
    /**
     * Zoom bounds and enhancement mode are nullable, so a loaded state may still lack them.
     */
    data class Success(
        val device: String,
        val modes: List<ModeAvailability>,
        val minZoom: Float?,
        val maxZoom: Float?,
        val appMinZoom: Float?,
        val appMaxZoom: Float?,
        val appEnhancementMode: String?,
    ) : CameraDetailsState
}
