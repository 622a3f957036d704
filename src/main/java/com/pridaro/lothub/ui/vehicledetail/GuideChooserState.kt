/*
 * Closed set of guide chooser states; an exhaustive when must cover all five.
 */
package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.guides.ShootGuideSet

sealed interface GuideChooserState {
    data object Disabled : GuideChooserState
    data object Loading : GuideChooserState
    /**
     * Only state carrying data; lastPickedBodyStyle may be null.
     */
    data class Ready(
        val sets: List<ShootGuideSet>,
        val lastPickedBodyStyle: String?,
        val optedOut: Boolean,
    ) : GuideChooserState
    data object Empty : GuideChooserState
    data object Error : GuideChooserState
}
