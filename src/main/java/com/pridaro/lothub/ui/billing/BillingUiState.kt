/*
 * Models the billing screen as loading, a loaded visit with its charges and in-progress removal or
 * approval flags, or an error of some kind.
 */
package com.pridaro.lothub.ui.billing

import com.pridaro.lothub.data.billing.VisitCharge
import com.pridaro.lothub.ui.common.ErrorKind

sealed interface BillingUiState {
    data object Loading : BillingUiState

    data class Success(
        val dealerName: String?,
        val visitDay: String,
        val status: String,
        val chargeCount: Int,
        val totalDisplay: String,
        val charges: List<VisitCharge>,
        val removingChargeId: String? = null,
        val approving: Boolean = false,
        /** Whether prices are shown. */
        val showPrices: Boolean = false,
    ) : BillingUiState {
        /**
         * Exact, case-sensitive match, so "Approved" reads as not approved.
         */
        val isApproved: Boolean get() = status == "approved"
        /**
         * Follows chargeCount, not charges.size.
         */
        val isEmpty: Boolean get() = chargeCount == 0
    }

    data class Error(val kind: ErrorKind) : BillingUiState
}
