/*
 * Pairs a posting ID with its stock number and an optional override, which decodes as null when
 * the JSON omits it.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StockNumberResult(
    @SerialName("posting_id") val postingId: Long,
    @SerialName("stock_number") val stockNumber: String,
    @SerialName("stock_number_override") val stockNumberOverride: String? = null
)
