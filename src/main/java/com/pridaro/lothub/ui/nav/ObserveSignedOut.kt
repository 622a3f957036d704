package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController

import com.pridaro.lothub.ui.inventory.InventoryViewModel

import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends while signedOut keeps emitting; call it from a coroutine scoped to the screen.
 */
internal suspend fun observeSignedOut(vm: InventoryViewModel, navController: NavHostController) {
    // On every sign-out signal, go to login with the back stack cleared.
    vm.signedOut.collectLatest {
        navController.navigate("login") {
            popUpTo(0) { inclusive = true }
        }
    }
}
