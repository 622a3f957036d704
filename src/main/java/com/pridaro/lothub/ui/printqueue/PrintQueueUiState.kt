/*
 * Holds the print queue screen state as either Success with items and dealer filters, or Empty;
 * Success derives its selection flags from items.
 */
package com.pridaro.lothub.ui.printqueue

sealed interface PrintQueueUiState {
    data class Success(
        val items: List<PrintQueueItemUi>,
        val totalCount: Int,
        val dealerOptions: List<DealerFilterOptionUi>,
        val selectedDealerKey: String,
        val anyPrintable: Boolean,
    ) : PrintQueueUiState {
        /**
         * The isNotEmpty check is needed because all() is true on an empty list.
         */
        val allIncluded: Boolean get() = items.isNotEmpty() && items.all(PrintQueueItemUi::included)
        val anyIncluded: Boolean get() = items.any(PrintQueueItemUi::included)
        /**
         * True only when a specific dealer is selected and no items match it.
         */
        val isFilterEmpty: Boolean get() = selectedDealerKey != ALL_DEALERS_KEY && items.isEmpty()
    }
    data object Empty : PrintQueueUiState
}
