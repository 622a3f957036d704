package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/**
 * Performs the add/remove round-trip and settles the UI: a success confirms the new state; a
 * failure reverts to [before] with a message, or signs out when the session is gone. Always
 * releases the in-flight guard.
 */
internal suspend fun InventoryViewModel.runToggleKey(add: Boolean, postingId: Long, before: Set<Long>) {
    // The repository call follows add; before is the key set to restore if the call fails.
    try {
        when (val result = if (add) keyListRepository.add(postingId) else keyListRepository.remove(postingId)) {
            is ApiResult.Success -> emitToggleConfirm(postingId, add)
            is ApiResult.NetworkError -> revertKey(before, "Couldn't update key list")
            is ApiResult.HttpError -> if (isAuthGone(result) && !authRepository.hasSession()) {
                _signedOut.tryEmit(Unit) // session gone → app-wide sign-out
            } else {
                // An auth error while a session still exists counts as a rejection and reverts
                // rather than signing out.
                revertKey(before, "Key list update rejected")
            }
        }
    } finally {
        // Runs on every outcome, cancellation included, so a stale guard never blocks later taps
        // on this posting.
        togglingKeys.remove(postingId)
    }
}
