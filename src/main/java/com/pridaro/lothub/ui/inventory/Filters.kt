package com.pridaro.lothub.ui.inventory

/** Default upper end of the photo-count range. */
const val PHOTO_RANGE_DEFAULT_MAX = 30
