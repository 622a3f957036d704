/*
 * Reads dealerId and name from the add-vehicle back stack entry, builds an AddVehicleViewModel
 * from them and the container's vehicles repository, and renders AddVehicleScreen with a
 * detail-navigation callback and a plain pop callback.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.addvehicle.AddVehicleScreen
import com.pridaro.lothub.ui.addvehicle.AddVehicleViewModel

/**
 * Composes the Add Vehicle destination. Navigates to the new vehicle's detail on save,
 * popping the add-vehicle screen off the back stack.
 */
internal class AddVehicleRoute(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Falls back to 0L only when the entry has no arguments bundle at all; with a bundle but
        // no key, getLong already yields 0.
        val dealerId = backStackEntry.arguments?.getLong("dealerId") ?: 0L
        val name = backStackEntry.arguments?.getString("name") ?: "Inventory"
        val vm =
            viewModel<AddVehicleViewModel>(
                factory =
                    viewModelFactory {
                        // The initializer runs only when no AddVehicleViewModel exists yet for
                        // this entry, so later recompositions reuse the first dealerId and name.
                        initializer {
                            AddVehicleViewModel(storeDealerId = dealerId, storeName = name, vehiclesRepository = container.vehiclesRepository)
                        }
                    },
            )
        AddVehicleScreen(
            viewModel = vm,
            onViewVehicle = { id, title ->
                navController.navigate(Routes.vehicleDetail(id, title)) {
                    // This string must match the route pattern the destination was registered with
                    // exactly, or popUpTo cannot locate this screen on the stack.
                    popUpTo("add-vehicle/{dealerId}?name={name}") { inclusive = true }
                }
            },
            onDone = { navController.popBackStack() },
        )
    }
}
