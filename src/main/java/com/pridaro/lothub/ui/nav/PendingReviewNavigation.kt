package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.PendingReview

/**
 * Follows a pending session review posted to [AppContainer.pendingReview]:
 * navigates to the session review screen and clears the pending value.
 */
fun pendingReviewNavigation(
    navController: NavHostController,
    container: AppContainer,
    pending: PendingReview?,
) {
    // A null value means no review is waiting, so nothing happens.
    if (pending != null) {
        navController.navigate(Routes.sessionReview(pending.postingId, pending.windowStart, pending.dealerId)) {
            launchSingleTop = true
            // Drops any existing session-review entry so the new review replaces it instead of
            // stacking.
            popUpTo("session-review/{postingId}?windowStart={windowStart}&dealerId={dealerId}") { inclusive = true }
        }
        // Cleared so the same review isn't followed again.
        container.pendingReview.value = null
    }
}
