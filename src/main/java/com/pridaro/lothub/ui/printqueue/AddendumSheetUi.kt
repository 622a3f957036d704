package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.addendum.AddonCatalogue
import com.pridaro.lothub.data.addendum.CapturedAddendum

/** What the addendum bottom sheet should show. */
sealed interface AddendumSheetUi {
    /** Nothing for the selected vehicle — stay hidden. */
    data object Hidden : AddendumSheetUi
    /** The catalogue is available — present the picker. */
    data class Ready(
        val postingId: Long,
        val title: String,
        val catalogue: AddonCatalogue,
        val feedMsrpCents: Long?,
        val existing: CapturedAddendum?,
        val saving: Boolean = false,
        val error: String? = null,
        /** [feedMsrpCents] changed since the [existing] addendum was captured. */
        val msrpChanged: Boolean = false,
    ) : AddendumSheetUi
    /** There's nothing to pick from yet; [message] says so. */
    data class Unavailable(val postingId: Long, val title: String, val message: String) : AddendumSheetUi
    /**
     * Waiting on the catalogue for [postingId]. Carries the same [postingId] and [title] as
     * [Ready] and [Unavailable], so every state except [Hidden] names the vehicle it belongs to.
     */
    data class Loading(val postingId: Long, val title: String) : AddendumSheetUi
}
