package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.VideoConfigRepository

/**
 * Whether video is enabled for this dealer, as reported by the
 * [VideoConfigRepository].
 */
internal suspend fun importSessionVideosEnabled(configRepo: VideoConfigRepository, dealer: Long): Boolean {
    // Nothing is caught here, so repository exceptions reach the caller.
    return configRepo.isEnabled(dealer)
}
