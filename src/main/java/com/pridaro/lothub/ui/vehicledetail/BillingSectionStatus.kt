package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.billing.AvailableCharge

/**
 * Only Ready carries data; the other states are single objects.
 */
sealed interface BillingSectionStatus {
    data object Hidden : BillingSectionStatus
    data object Loading : BillingSectionStatus
    data object Error : BillingSectionStatus
    /** No charges are available. */
    data object Empty : BillingSectionStatus

    /**
     * By default no charge is being toggled and prices are hidden.
     */
    data class Ready(
        val charges: List<AvailableCharge>,
        /** Ids of the charges currently being toggled. */
        val togglingIds: Set<String> = emptySet(),
        /** Whether prices are shown. */
        val showPrices: Boolean = false,
    ) : BillingSectionStatus
}
