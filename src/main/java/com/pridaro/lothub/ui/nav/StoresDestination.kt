/*
 * Serves the stores route: it gets a stores view model built from the app container's repositories
 * and stores, starts a sign-out collector tied to that view model, and shows the stores screen.
 * The screen's callbacks push routes onto the nav controller, either fixed route strings or routes
 * that Routes builds from a store's id and name.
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

/**
 * The stores route: builds the [com.pridaro.lothub.ui.stores.StoresViewModel] from the
 * [AppContainer] and wires the stores screen callbacks to navigation.
 */
class StoresDestination(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory runs only when the current view model store owner holds no instance of this
        // class yet, so recompositions reuse the same view model.
        val viewModel: com.pridaro.lothub.ui.stores.StoresViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            com.pridaro.lothub.ui.stores.StoresViewModel(
                                storesRepository = container.storesRepository,
                                authRepository = container.authRepository,
                                carSyncStatusStore = container.carSyncStatusStore,
                                uiPrefs = container.uiPrefs,
                                billingRepository = container.billingRepository,
                            )
                        }
                    },
                )
                // Keyed on the view model, the coroutine starts once per instance, is cancelled
                // when this composable leaves composition, and restarts only if a different
                // instance appears.
                LaunchedEffect(viewModel) { collectStoresSignedOut(viewModel, navController) }
                // The store-specific callbacks pass both id and name into the route builders,
                // while the time clock repository goes to the screen straight from the container.
                com.pridaro.lothub.ui.stores.StoresScreen(
                    viewModel = viewModel,
                    onStoreClick = { storeId, storeName ->
                        navController.navigate(Routes.inventory(storeId, storeName))
                    },
                    onKeyListClick = { navController.navigate("keylist") },
                    onPrintQueueClick = { navController.navigate("print-queue") },
                    onSyncClick = { navController.navigate("sync-hub") },
                    onSettingsClick = { navController.navigate("settings") },
                    onInvoicingClick = { storeId, storeName ->
                        navController.navigate(Routes.billing(storeId, storeName))
                    },
                    onLotNotesClick = { storeId, storeName ->
                        navController.navigate(Routes.lotNotes(storeId, storeName))
                    },
                    onUserDashboardClick = { navController.navigate("user-dashboard") },
                    timeClockRepository = container.timeClockRepository,
                )
    }
}
