/*
 * Holds one visit day's billing status, charge count, total and charges as deserialized data,
 * mapping snake_case keys and reading total through a lenient money serializer.
 */
package com.pridaro.lothub.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Billing summary of a single visit day. [visitId] may be null.
 */
@Serializable
data class VisitSummary(
    @SerialName("visit_id") val visitId: String? = null,
    @SerialName("visit_day") val visitDay: String,
    val status: String,
    @SerialName("charge_count") val chargeCount: Int = 0,
    @Serializable(with = LenientMoneySerializer::class)
    val total: String = "0",
    val charges: List<VisitCharge> = emptyList(),
) {
    /**
     * Recomputed on each read from the raw total string; having no backing field, it is left out
     * of serialization.
     */
    val totalDisplay: String get() = formatMoney(total)
}
