/*
 * Builds the print-queue destination from a PrintQueueViewModel assembled from the container's
 * print-queue store, print-queue repository, stores repository and addendum repository. It then
 * shows PrintQueueScreen, with back mapped to popping the navigation stack.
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
import com.pridaro.lothub.ui.printqueue.PrintQueueScreen
import com.pridaro.lothub.ui.printqueue.PrintQueueViewModel

@Composable
fun AnimatedContentScope.PrintQueueRoute(
    navController: NavHostController,
    container: AppContainer,
    it: NavBackStackEntry,
) {
    // The initializer runs only when the current ViewModelStoreOwner holds no instance yet, so
    // recompositions reuse the same view model.
    val vm: PrintQueueViewModel = viewModel(factory = viewModelFactory {
        initializer {
            PrintQueueViewModel(
                container.printQueueStore,
                container.printQueueRepository,
                container.storesRepository,
                container.addendumRepository,
            )
        }
    })
    PrintQueueScreen(vm = vm, onBack = { navController.popBackStack() })
}
