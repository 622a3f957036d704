package com.pridaro.lothub.ui.nav

import androidx.navigation.NavHostController

import com.pridaro.lothub.ui.vehicledetail.VehicleDetailViewModel

import kotlinx.coroutines.flow.collectLatest

/** On session expiry, lands on login and drops the whole back stack. */
internal suspend fun watchSignedOut(
    vm: VehicleDetailViewModel,
    navController: NavHostController,
) {
    // Each emission navigates again and clears the stack. The caller stays suspended while this
    // collects.
    vm.signedOut.collectLatest {
        navController.navigate("login") {
            popUpTo(0) { inclusive = true }
        }
    }
}
