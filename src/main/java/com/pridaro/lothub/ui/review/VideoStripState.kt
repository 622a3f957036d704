package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.StagedVideoClip

/**
 * Video section state rendered in the carousel row.
 */
data class VideoStripState(
  /** Whether the video section is enabled. Default `false`. */
  val enabled: Boolean = false,
  /** Imported clips. */
  val clips: List<StagedVideoClip> = emptyList(),
  /** Whether an import is in progress. */
  val importing: Boolean = false,
  /** How many imports failed. */
  val failed: Int = 0,
) {
  /** Number of clips. */
  val count: Int
    get() = clips.size
}
