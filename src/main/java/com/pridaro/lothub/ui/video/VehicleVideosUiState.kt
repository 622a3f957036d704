/*
 * Models the videos screen as either a loading placeholder or a ready snapshot of staged clips,
 * quality and upload flags, whose count and failure checks derive from the clip list.
 */
package com.pridaro.lothub.ui.video

import com.pridaro.lothub.data.video.StagedVideoClip
import com.pridaro.lothub.data.video.VideoQuality

/** UI state for the videos screen. */
sealed interface VehicleVideosUiState {
    data object Loading : VehicleVideosUiState

    data class Ready(
        val clips: List<StagedVideoClip>,
        val quality: VideoQuality,
        val autoUploadOn: Boolean = true,
        val isUploading: Boolean = false,
        val uploadDetail: String? = null,
        val percent: Int? = null,
        val waitingForWifi: Boolean = false,
        val needsAttention: Boolean = false,
    ) : VehicleVideosUiState {
        val clipCount: Int get() = clips.size
        val hasClips: Boolean get() = clips.isNotEmpty()
        /**
         * Refiltered on each read, so hasFailedClip rescans the whole list too.
         */
        val failedClips: List<StagedVideoClip> get() = clips.filter { it.failed }
        val hasFailedClip: Boolean get() = failedClips.isNotEmpty()
    }
}
