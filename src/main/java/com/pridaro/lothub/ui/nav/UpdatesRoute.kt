/*
 * Shows the updates screen backed by an UpdatesViewModel built from the container's app update
 * repository, with a back callback that pops the navigation back stack.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.updates.UpdatesScreen
import com.pridaro.lothub.ui.updates.UpdatesViewModel

@Composable
fun AnimatedContentScope.UpdatesRoute(
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    container: AppContainer,
) {
    val factory = viewModelFactory {
        initializer { UpdatesViewModel(container.appUpdateRepository) }
    }
    val vm: UpdatesViewModel = viewModel(factory = factory)
    // Keyed on navController so the same lambda is kept across recompositions; the trailing Unit
    // makes it return Unit instead of popBackStack's Boolean.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    UpdatesScreen(vm, onBack = onBack)
}
