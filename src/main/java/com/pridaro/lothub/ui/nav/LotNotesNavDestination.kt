/*
 * Builds the composable content for the lot notes route, reading the dealer id and name from the
 * back stack entry's arguments and building a LotNotesViewModel from the container's store notes
 * repository. Unlike the billing route, the name goes straight to LotNotesScreen instead of into
 * the view model.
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
import com.pridaro.lothub.ui.lotnotes.LotNotesScreen
import com.pridaro.lothub.ui.lotnotes.LotNotesViewModel

internal fun lotNotesNavDestination(
    navController: NavHostController,
    container: AppContainer,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { backStackEntry ->
        val dealerId = backStackEntry.arguments?.getLong("dealerId") ?: 0L
        val name = backStackEntry.arguments?.getString("name") ?: "Lot notes"
        val factory = viewModelFactory {
            initializer {
                LotNotesViewModel(container.storeNotesRepository, dealerId)
            }
        }
        // The view model keeps the dealer id it was first created with, and in this route back
        // navigation is wired only through the screen callback.
        val vm: LotNotesViewModel = viewModel(factory = factory)
        LotNotesScreen(
            viewModel = vm,
            dealerName = name,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
