/*
 * Closed set of note-list states for an exhaustive when.
 */
package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.ui.common.ErrorKind

sealed interface NotesUi {
    data object Loading : NotesUi
    /**
     * sending defaults to false when omitted.
     */
    data class Ready(val list: List<VehicleNote>, val sending: Boolean = false) : NotesUi
    data class Error(val kind: ErrorKind) : NotesUi
}
