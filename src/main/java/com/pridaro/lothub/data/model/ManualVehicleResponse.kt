/*
 * Decodes a JSON result holding status flags, an optional vehicle row and detail text; every field
 * has a default, so an empty object still decodes.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualVehicleResponse(
    val ok: Boolean = false,
    val created: Boolean = false,
    @SerialName("already_in_inventory") val alreadyInInventory: Boolean = false,
    val vehicle: ManualVehicleRow? = null,
    val detail: String? = null,
)
