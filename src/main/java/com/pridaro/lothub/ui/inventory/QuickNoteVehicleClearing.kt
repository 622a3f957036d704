/*
 * Clears the shared quick-note vehicle state to null, so any composables reading it recompose.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.runtime.MutableState
import com.pridaro.lothub.data.model.Vehicle

internal fun clearQuickNoteVehicle(quickNoteVehicle: MutableState<Vehicle?>) {
  quickNoteVehicle.value = null
}
