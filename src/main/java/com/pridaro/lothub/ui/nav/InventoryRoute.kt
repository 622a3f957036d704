/*
 * Builds an InventoryViewModel for one dealer from the back stack entry's dealerId argument and
 * the AppContainer's repositories and stores, starts a sign-out observer keyed to that view model,
 * and renders InventoryScreen. Its callbacks push vehicle detail, updates or add-vehicle on top of
 * this entry, or pop it.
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
import com.pridaro.lothub.ui.inventory.InventoryScreen
import com.pridaro.lothub.ui.inventory.InventoryViewModel

/**
 * Composes the Inventory destination with its [InventoryViewModel], built from [AppContainer].
 */
internal class InventoryRoute(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle yields dealer 0L; a bundle without the key also gives 0 from
        // getLong.
        val dealerId = backStackEntry.arguments?.getLong("dealerId") ?: 0L
        // The name is shown as the store title and forwarded unchanged to the add-vehicle route,
        // so the "Inventory" default can carry over there.
        val name = backStackEntry.arguments?.getString("name") ?: "Inventory"
        val vm =
            viewModel<InventoryViewModel>(
                factory =
                    viewModelFactory {
                        // Runs only the first time this entry's ViewModelStore has no
                        // InventoryViewModel, so the dealerId captured here stays fixed for the
                        // view model's life.
                        initializer {
                            // Only dealerId comes from navigation; all sixteen other arguments are
                            // read from the container when the view model is created.
                            InventoryViewModel(
                                dealerId = dealerId,
                                vehiclesRepository = container.vehiclesRepository,
                                authRepository = container.authRepository,
                                keyListRepository = container.keyListRepository,
                                notesRepository = container.notesRepository,
                                dealerReportRepository = container.dealerReportRepository,
                                storeNotesRepository = container.storeNotesRepository,
                                uiPrefs = container.uiPrefs,
                                stagedPhotoStore = container.stagedPhotoStore,
                                captureSessionStore = container.captureSessionStore,
                                stagedRecordRepository = container.stagedRecordRepository,
                                carSyncStatusStore = container.carSyncStatusStore,
                                carSyncQueue = container.carSyncQueue,
                                listingSendArrangementStore = container.listingSendArrangementStore,
                                pendingSendStore = container.pendingSendStore,
                                printQueueStore = container.printQueueStore,
                                printQueueRepository = container.printQueueRepository,
                            )
                        }
                    },
            )
        // Runs once per view model instance, not on every recomposition.
        LaunchedEffect(vm) { observeSignedOut(vm, navController) }
        // onVehicleClick pushes detail without popping, so back from detail returns here.
        // onAddVehicle reuses this screen's dealerId and name, and because AddVehicleRoute pops
        // the add screen inclusively on save, the new vehicle's detail ends up directly above this
        // inventory.
        InventoryScreen(
            storeName = name,
            viewModel = vm,
            onBack = { navController.popBackStack() },
            onVehicleClick = { id, title -> navController.navigate(Routes.vehicleDetail(id, title)) },
            onOpenUpdates = { navController.navigate("updates") },
            onAddVehicle = {
                navController.navigate(
                    Routes.addVehicle(
                        dealerId,
                        name,
                    ),
                )
            },
        )
    }
}
