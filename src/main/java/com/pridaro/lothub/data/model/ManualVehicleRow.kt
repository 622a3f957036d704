/*
 * Decodes a vehicle row from snake_case JSON keys and builds a display title from its year, make,
 * model and trim.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ManualVehicleRow(
    @SerialName("posting_id") val postingId: Long,
    @SerialName("dealer_id") val dealerId: Long? = null,
    val vin: String? = null,
    @SerialName("stock_number") val stockNumber: String? = null,
    val miles: Int? = null,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    @SerialName("is_manual_add") val isManualAdd: Boolean = false,
    @SerialName("photo_count") val photoCount: Int = 0,
) {
    val displayTitle: String get() {
        // Skips a null or non-positive year and null or blank text, trimming what it keeps.
        val parts = listOfNotNull(
            year?.takeIf { it > 0 }?.toString(),
            make?.trim()?.takeIf { it.isNotBlank() },
            model?.trim()?.takeIf { it.isNotBlank() },
            trim?.trim()?.takeIf { it.isNotBlank() },
        )
        return parts.joinToString(" ").ifBlank {
            // With no parts, stock number "A12" gives "Stock A12"; VIN comes next.
            stockNumber?.let { "Stock $it" } ?: vin ?: "Vehicle"
        }
    }
}
