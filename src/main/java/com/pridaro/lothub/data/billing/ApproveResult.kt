package com.pridaro.lothub.data.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of approving a visit: the visit's resulting status and the charge
 * count/total that were approved.
 */
@Serializable
data class ApproveResult(
    @SerialName("visit_id") val visitId: String? = null,
    val status: String,
    @SerialName("charge_count") val chargeCount: Int = 0,
    @Serializable(with = LenientMoneySerializer::class) val total: String = "0",
)
