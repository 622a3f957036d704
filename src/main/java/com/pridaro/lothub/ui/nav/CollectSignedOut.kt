package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController

import com.pridaro.lothub.ui.photolib.SyncStoresViewModel

import kotlinx.coroutines.flow.collectLatest

// On sign-out, go to login and clear the whole back stack.
internal suspend fun collectSignedOut(vm: SyncStoresViewModel, navController: NavHostController) {
    vm.signedOut.collectLatest {
        navController.navigate("login") {
            // Popping every entry means Back from login cannot return to a signed-in screen.
            popUpTo(0) { inclusive = true }
        }
    }
}
