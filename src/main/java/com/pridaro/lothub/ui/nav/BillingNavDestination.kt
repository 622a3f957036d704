/*
 * Builds the composable content for the billing route: it reads the dealer id and name from the
 * back stack entry's arguments, creates or reuses a BillingViewModel with them and repositories
 * from the container, and renders BillingScreen. Two effects keyed on the view model tie its
 * events to the NavHostController.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.billing.BillingScreen
import com.pridaro.lothub.ui.billing.BillingViewModel

internal fun billingNavDestination(
    navController: NavHostController,
    container: AppContainer,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry ->
        val dealerId = backStackEntry.arguments?.getLong("dealerId") ?: 0L
        val name = backStackEntry.arguments?.getString("name") ?: "Invoicing"
        val factory = viewModelFactory {
            initializer {
                BillingViewModel(
                    billingRepository = container.billingRepository,
                    authRepository = container.authRepository,
                    sessionIdentity = container.sessionIdentity,
                    initialDealerId = dealerId,
                    initialDealerName = name,
                )
            }
        }
        // The factory only runs when no BillingViewModel exists yet for the current owner, so
        // later recompositions reuse the first instance and its initial dealer.
        val vm: BillingViewModel = viewModel(factory = factory)

        LaunchedEffect(vm) {
            vm.closeRequests.collect { navController.popBackStack() }
        }
        LaunchedEffect(vm) { signedOutNavigation(vm, navController) }

        BillingScreen(
            viewModel = vm,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
