package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.addendum.AddendumRepository

/**
 * Best-effort background prefetch — a failure here is ignored so it
 * can't disturb the screen's own load/refresh states.
 */
private class RefreshAddendumStatesJob(
    private val repo: AddendumRepository,
    private val dealerId: Long,
) {
    /**
     * runCatching catches any Throwable here, so every failure ends as Unit.
     */
    suspend operator fun invoke(): Unit = runCatching { repo.prefetch(dealerId) }.getOrDefault(Unit)
}
