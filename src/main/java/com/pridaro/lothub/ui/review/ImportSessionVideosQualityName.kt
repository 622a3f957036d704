package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.video.VideoQuality

/**
 * The persisted video quality name for this account, normalized through
 * [VideoQuality.fromName]; with no prefs store wired, `null` is passed in.
 */
internal fun importSessionVideosQualityName(vm: SessionReviewViewModel): String =
    VideoQuality.fromName(vm.uiPrefs?.videoQualityName).name
