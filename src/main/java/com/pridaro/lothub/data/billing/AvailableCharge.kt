package com.pridaro.lothub.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An optional-charge catalog entry. `appliesTo` and `vehicleClass` are
 * nullable on the wire and default to null; `isOn` defaults to `false`.
 */
@Serializable
data class AvailableCharge(
    @SerialName("billable_item_id") val billableItemId: String,
    val name: String,
    @SerialName("unit_price") @Serializable(with = LenientMoneySerializer::class) val unitPrice: String,
    @SerialName("applies_to") val appliesTo: String? = null,
    @SerialName("vehicle_class") val vehicleClass: String? = null,
    @SerialName("is_on") val isOn: Boolean = false,
) {
    /**
     * Formatted again on every read rather than stored; a unitPrice that does not parse as a
     * number shows the dash placeholder instead of throwing.
     */
    val priceDisplay: String get() = formatMoney(unitPrice)
}
