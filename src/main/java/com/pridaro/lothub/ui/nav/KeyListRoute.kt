/*
 * Builds the key-list destination by creating a KeyListViewModel from four AppContainer
 * repositories. It watches the view model's signed-out events to send the user to login, and wires
 * the screen's back and vehicle-open callbacks to the NavHostController.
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
import com.pridaro.lothub.ui.keylist.KeyListScreen
import com.pridaro.lothub.ui.keylist.KeyListViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun AnimatedContentScope.KeyListRoute(
    navController: NavHostController,
    container: AppContainer,
    it: NavBackStackEntry,
) {
    val vm: KeyListViewModel = viewModel(factory = viewModelFactory {
        initializer {
            KeyListViewModel(
                container.keyListRepository,
                container.storesRepository,
                container.authRepository,
                container.notesRepository,
            )
        }
    })
    // Keyed on vm, so the collection starts once and restarts only if a different view model
    // instance is supplied.
    LaunchedEffect(vm) {
        vm.signedOut.collectLatest {
            // popUpTo(0) with inclusive clears the whole back stack, so pressing back after
            // sign-out cannot return to this screen.
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
    KeyListScreen(
        vm = vm,
        onBack = { navController.popBackStack() },
        onOpenVehicle = { postingId, title ->
            navController.navigate(Routes.vehicleDetail(postingId, title))
        },
    )
}
