/*
 * Describes a dealer store read from JSON: ID and name are required, while type and inventory
 * source fall back to null when missing.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Store(
    @SerialName("dealer_id") val dealerId: Long,
    @SerialName("dealer_name") val dealerName: String,
    @SerialName("dealer_type") val dealerType: String? = null,
    @SerialName("inventory_source") val inventorySource: String? = null
)
