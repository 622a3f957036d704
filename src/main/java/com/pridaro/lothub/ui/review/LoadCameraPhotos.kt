package com.pridaro.lothub.ui.review

import android.app.Application

import com.pridaro.lothub.data.media.CameraPhoto
import com.pridaro.lothub.data.media.CameraRoll

/** Loads the camera-roll photos newer than [windowStart], given the already staged media ids. */
internal suspend fun SessionReviewViewModel.loadCameraPhotos(context: Application): List<CameraPhoto> =
  CameraRoll.newSince(context, windowStart, stagedStore.allStagedMediaIds())
