/*
 * Sends this posting's key-list add or remove, keeps the optimistic toggle on success, restores
 * the previous state `was` on failure, and emits sign-out instead when auth is gone and no session
 * remains.
 */
package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.net.ApiResult

private suspend fun VehicleDetailViewModel.updateKeyList(willAdd: Boolean, was: Boolean) {
    try {
        val result =
            if (willAdd) keyListRepository.add(postingId) else keyListRepository.remove(postingId)
        when (result) {
            is ApiResult.Success -> Unit
            is ApiResult.NetworkError -> revertKey(was, "Couldn't update key list")
            is ApiResult.HttpError ->
                if (isAuthGone(result) && !authRepository.hasSession()) {
                    _signedOut.tryEmit(Unit)
                } else {
                    revertKey(was, "Key list update rejected")
                }
        }
    } finally {
        // Runs in finally so the in-flight flag is cleared even when the call throws or the
        // coroutine is cancelled.
        keyToggleInFlight = false
    }
}
