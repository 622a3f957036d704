/*
 * Holds the default backdate cap, in minutes, used by TimeClockUiState.
 */
package com.pridaro.lothub.ui.timeclock

const val MAX_BACKDATE_MINUTES: Int = 120
