/*
 * Carries a decode's chosen style, trim and colors as a serializable row.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys absent from the input decode without error.
 */
@Serializable
data class DecodeSelectionRow(
    @SerialName("selected_style_vehicle_id") val styleVehicleId: String? = null,
    @SerialName("selected_style_name") val styleName: String? = null,
    @SerialName("selected_trim") val trim: String? = null,
    @SerialName("exterior_color") val exterior: String? = null,
    @SerialName("interior_color") val interior: String? = null,
)
