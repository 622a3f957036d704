package com.pridaro.lothub.data.sync

/**
 * A pending-video-clip drain run for a posting.
 *
 * [onProgress] receives a human-readable status line while the drain runs.
 */
interface VideoClipSyncSource {
    /**
     * onProgress may be omitted; a Synced result can still report items remaining.
     */
    suspend fun sync(postingId: Long, onProgress: ((String) -> Unit)? = null): VideoSyncOutcome
}
