package com.pridaro.lothub.data.billing

/** A pending billing visit of the current rep: one store (dealer) and day, as [BillingRepository.myOpenVisits] reads it. */
data class OpenVisit(
    val dealerId: Long,
    val dealerName: String?,
    val visitDay: String,
    val chargeCount: Int,
)
