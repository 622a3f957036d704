/*
 * Shows the change-password screen backed by a ChangePasswordViewModel built from the container's
 * auth repository. The route listens to the view model's signedOut flow and goes to login on each
 * emission, while the back callback only pops the back stack.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.settings.ChangePasswordScreen
import com.pridaro.lothub.ui.settings.ChangePasswordViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun AnimatedContentScope.ChangePasswordRoute(
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    container: AppContainer,
) {
    val changeFactory = viewModelFactory {
        initializer { ChangePasswordViewModel(container.authRepository) }
    }
    // The factory runs only when the current owner has no such view model yet, so recomposition
    // reuses the same instance and the LaunchedEffect keyed on it is not restarted.
    val vm: ChangePasswordViewModel = viewModel(factory = changeFactory)

    // After a sign-out, go to login and clear the whole back stack.
    LaunchedEffect(vm) {
        vm.signedOut.collectLatest {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    val onBack = remember(navController) { { navController.popBackStack(); Unit } }

    ChangePasswordScreen(vm, onBack = onBack)
}
