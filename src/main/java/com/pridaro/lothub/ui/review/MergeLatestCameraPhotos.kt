package com.pridaro.lothub.ui.review

import android.app.Application

import com.pridaro.lothub.data.media.CameraPhoto
import com.pridaro.lothub.data.media.CameraRoll

/**
 * Looks up the latest camera-roll photos newer than [windowStart], given the already staged media
 * ids, so they can be merged into the current set.
 */
internal suspend fun SessionReviewViewModel.mergeLatestCameraPhotos(context: Application): List<CameraPhoto> =
  CameraRoll.newSince(context, windowStart, stagedStore.allStagedMediaIds())
