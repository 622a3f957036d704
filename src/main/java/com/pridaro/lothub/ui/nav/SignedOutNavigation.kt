package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController
import com.pridaro.lothub.ui.billing.BillingViewModel
import kotlinx.coroutines.flow.collectLatest

/**
 * Observes [BillingViewModel.signedOut]. When it fires, navigates to the login
 * screen, popping the whole back stack so the user can't navigate back.
 */
suspend fun signedOutNavigation(vm: BillingViewModel, navController: NavHostController) {
    vm.signedOut.collectLatest {
        navController.navigate("login") {
            // Popping up to 0 inclusive empties the entire back stack, leaving login as the only
            // entry.
            popUpTo(0) { inclusive = true }
        }
    }
}
