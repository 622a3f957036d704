package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.StagedVideoClip

/**
 * Staged video clips for this posting on the video-only confirm path. Empty
 * when no clip store is wired or nothing is staged.
 */
internal fun confirmVideoOnlyStagedVideoClips(
    vm: SessionReviewViewModel,
): List<StagedVideoClip> {
    // Either null in the chain, store or entry, yields an empty list.
    return vm.stagedVideoClipStore?.get(vm.postingId)?.clips ?: emptyList()
}
