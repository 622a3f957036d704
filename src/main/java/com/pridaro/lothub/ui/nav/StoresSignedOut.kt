package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController
import com.pridaro.lothub.ui.stores.StoresViewModel
import kotlinx.coroutines.flow.collectLatest

/** Collects the stores screen's signed-out event and routes to login. */
suspend fun collectStoresSignedOut(vm: StoresViewModel, navController: NavHostController) {
    vm.signedOut.collectLatest {
        // Clearing the whole back stack, root included, leaves login as the only destination.
        navController.navigate("login") { popUpTo(0) { inclusive = true } }
    }
}
