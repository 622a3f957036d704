/*
 * Holds the chosen style, trim and colors; each may be null.
 */
package com.pridaro.lothub.ui.vehicledetail

data class DecodeSelectionValues(
    val styleVehicleId: String?,
    val styleName: String?,
    val trim: String?,
    val exterior: String?,
    val interior: String?,
)
