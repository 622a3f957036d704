package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.StagedVideoClip

/**
 * The staged clips of this posting in ascending order, best-effort: any failure yields an empty
 * list rather than crashing the screen.
 */
internal suspend fun SessionReviewViewModel.sortedStagedClips(): List<StagedVideoClip> =
  runCatching { stagedVideoClipStore?.get(postingId)?.clips.orEmpty().sortedBy { it.dateTaken } }
    .getOrDefault(emptyList())
