package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.StagedVideoClip

/**
 * Staged video clips for this posting on the confirm path. Empty when no
 * clip store is wired or nothing is staged.
 */
internal fun confirmStagedVideoClips(vm: SessionReviewViewModel): List<StagedVideoClip> {
    val store = vm.stagedVideoClipStore ?: return emptyList()
    // A missing store and a null entry both yield an empty list.
    return store.get(vm.postingId)?.clips ?: emptyList()
}
