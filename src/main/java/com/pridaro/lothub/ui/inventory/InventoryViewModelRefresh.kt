package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/**
 * Syncs the store from AutoClip, then re-fetches. Only a lost session skips the fetch.
 */
internal suspend fun InventoryViewModel.refreshInventory() {
    try {
        when (val sync = vehiclesRepository.syncStoreFromAutoClip(dealerId)) {
            is ApiResult.Success -> Unit
            // AutoClip unreachable — don't block: fall through and re-fetch whatever cache holds.
            is ApiResult.NetworkError -> _toast.tryEmit("Couldn't reach AutoClip — showing last synced.")
            is ApiResult.HttpError -> if (isAuthGone(sync) && !authRepository.hasSession()) {
                _signedOut.tryEmit(Unit)       // session gone → app-wide sign-out
                return                          // finally still clears the refresh flags
            } else {
                _toast.tryEmit("Couldn't reach AutoClip — showing last synced.")
            }
        }
        // Runs after the sync, reading the freshly synced store, or the cache when sync failed.
        fetch(showLoading = true)
    } finally {                    // clear the refresh flags whatever the outcome
        // Reset even on the early return, so another refresh can start.
        refreshInFlight = false
        (_uiState.value as? InventoryUiState.Success)?.let {
            if (it.isRefreshing) _uiState.value = it.copy(isRefreshing = false)
        }
    }
}
