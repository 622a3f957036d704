/*
 * Sealed states for the stores screen; Error carries an ErrorKind.
 */
package com.pridaro.lothub.ui.stores

import com.pridaro.lothub.ui.common.ErrorKind

sealed interface StoresUiState {
    data object Loading : StoresUiState
    /**
     * Success pairs the greeting and store list with an optional initially selected store id.
     */
    data class Success(val greeting: String, val stores: List<StoreUi>, val initialSelectedId: Long?) : StoresUiState
    data class Error(val kind: ErrorKind) : StoresUiState
    data object Empty : StoresUiState
}
