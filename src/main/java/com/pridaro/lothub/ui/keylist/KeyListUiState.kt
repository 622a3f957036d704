package com.pridaro.lothub.ui.keylist

import com.pridaro.lothub.ui.common.ErrorKind

sealed interface KeyListUiState {
    data object Loading : KeyListUiState
    /**
     * Dealers and visibleItems are recomputed on every read. Rows without a dealerId never count
     * toward dealers and show only when selectedDealerId is null. A dealer whose rows all lack a
     * non-blank store name is named "Store <id>".
     */
    data class Success(
        val items: List<KeyListItemUi>,
        val isRefreshing: Boolean = false,
        /** The dealer currently filtered to, or null = all dealers. */
        val selectedDealerId: Long? = null,
    ) : KeyListUiState {
        /** Distinct dealers in the list, sorted by name. */
        val dealers: List<KeyListDealer>
            get() = items
                .filter { it.dealerId != null }
                .groupBy { it.dealerId!! }
                .map { (dealerId, group) ->
                    KeyListDealer(
                        dealerId = dealerId,
                        name = group.firstNotNullOfOrNull { it.storeName?.takeIf(String::isNotBlank) }
                            ?: "Store $dealerId",
                        count = group.size,
                    )
                }
                .sortedBy { it.name.lowercase() }

        /** The rows to display under the current [selectedDealerId] filter. */
        val visibleItems: List<KeyListItemUi>
            get() = selectedDealerId?.let { id -> items.filter { it.dealerId == id } } ?: items
    }
    data class Error(val kind: ErrorKind) : KeyListUiState
    data object Empty : KeyListUiState
}
