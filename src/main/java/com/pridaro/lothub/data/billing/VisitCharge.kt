package com.pridaro.lothub.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single unit price posted for a vehicle, one row per posted price.
 *
 * [vin] and [stockNumber] identify what the price was for. The prior_* fields tell whether
 * this price was billed before, and where and when.
 */
@Serializable
data class VisitCharge(
    @SerialName("charge_id") val chargeId: String,
    @SerialName("posting_id") val postingId: String,
    val vin: String? = null,
    @SerialName("stock_number") val stockNumber: String? = null,
    @SerialName("vehicle_label") val vehicleLabel: String? = null,
    @SerialName("vehicle_class") val vehicleClass: String? = null,
    @SerialName("item_name") val itemName: String,
    @SerialName("unit_price")
    @Serializable(with = LenientMoneySerializer::class)
    val unitPrice: String,
    @SerialName("prior_count") val priorCount: Int = 0,
    @SerialName("prior_last_day") val priorLastDay: String? = null,
    @SerialName("prior_last_doc") val priorLastDoc: String? = null,
    @SerialName("prior_same_store") val priorSameStore: Boolean = false,
) {
    val priceDisplay: String get() = formatMoney(unitPrice)
    val wasBilledBefore: Boolean get() = priorCount > 0

    /** "Already billed here <day> on <doc> (2 times)" — null when there's no prior billing. */
    val priorChargeNote: String?
        get() {
            // Zero or negative counts both mean no prior billing, which keeps this consistent with
            // wasBilledBefore.
            if (priorCount <= 0) return null
            val where = if (priorSameStore) "here" else "at another store"
            // A missing day reads as "earlier": count 2, same store, no day, doc X gives "Already
            // billed here earlier on X (2 times)".
            val day = priorLastDay ?: "earlier"
            // The leading space lives inside the fragment, so a null doc leaves no double space.
            val doc = priorLastDoc?.let { " on $it" } ?: ""
            // A single prior billing shows no count.
            val times = if (priorCount > 1) " ($priorCount times)" else ""
            return "Already billed $where $day$doc$times"
        }
}
