package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.addendum.CapturedAddendum

/**
 * Only Shown carries data; Hidden is a single object with none.
 */
sealed interface AddonsRowUi {
    data object Hidden : AddonsRowUi

    /**
     * Defaults give a row with no check running and nothing captured.
     */
    data class Shown(
        val checking: Boolean = false,
        val captured: CapturedAddendum? = null,
        /** True if a capture record exists for this vehicle. */
        val captureExists: Boolean = false,
    ) : AddonsRowUi
}
