/*
 * Represents the decode section as a closed set of states, so a when over it can be exhaustive;
 * only Ready carries data: choice lists, the current selection and status flags.
 */
package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.model.DecodeTrimChoice

sealed interface DecodeSectionUi {
    data object Hidden : DecodeSectionUi
    data object Loading : DecodeSectionUi
    data class Ready(
        val needsReview: Boolean,
        val trimChoices: List<DecodeTrimChoice>,
        val exteriorChoices: List<String>,
        val interiorChoices: List<String>,
        val selection: DecodeSelectionValues,
        val confirmed: Boolean,
        val editing: Boolean,
        val saving: Boolean,
        val errorMessage: String?,
    ) : DecodeSectionUi
    data object Complete : DecodeSectionUi
    data object Error : DecodeSectionUi
}
