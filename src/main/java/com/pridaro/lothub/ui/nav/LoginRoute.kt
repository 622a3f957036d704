package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.data.messages.MessageChecker
import com.pridaro.lothub.ui.login.LoginScreen
import com.pridaro.lothub.ui.login.LoginViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun AnimatedContentScope.LoginRoute(entry: NavBackStackEntry, container: AppContainer, navController: NavHostController) {
        // LoginViewModel needs the auth repository, so a factory is supplied; the instance is
        // scoped to this back stack entry.
        val vm: LoginViewModel = viewModel(factory = viewModelFactory { initializer { LoginViewModel(container.authRepository) } })
        val ctx = LocalContext.current
        // Keyed on Unit, this runs once each time Login enters composition, not on recomposition.
        LaunchedEffect(Unit) {
            // Entering Login: forget any queued message deep link and stop the checker.
            container.pendingMessage.value = null
            MessageChecker.stop(ctx)
        }
        // Once signed in, run an immediate message check, start the checker,
        // then leave Login without leaving it on the stack.
        LaunchedEffect(vm) {
            // A new emission cancels handling of an earlier one that is still suspended.
            vm.signedIn.collectLatest {
                container.checkMessagesNow()
                container.primeClockStatus()
                MessageChecker.start(ctx)
                navController.navigate("stores") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        LoginScreen(vm)
}
