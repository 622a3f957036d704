/*
 * State of the whole store list: loading, a list of rows, nothing to show, or a failure described
 * by an ErrorKind.
 */
package com.pridaro.lothub.ui.photolib

import com.pridaro.lothub.ui.common.ErrorKind

sealed interface SyncStoresUiState {
    data object Loading : SyncStoresUiState
    data class Success(val rows: List<StoreRowUi>) : SyncStoresUiState
    data object Empty : SyncStoresUiState
    data class Error(val kind: ErrorKind) : SyncStoresUiState
}
