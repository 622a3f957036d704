/*
 * Shows the app probe screen with a back action that pops one back stack entry, remembered per
 * navController so the same lambda is reused across recompositions.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.ui.settings.AppProbeScreen

class AppNavHostContent6(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        AppProbeScreen(onBack = onBack)
    }
}
