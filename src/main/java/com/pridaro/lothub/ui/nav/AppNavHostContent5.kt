/*
 * Shows the guide sizing settings screen, passing it the shoot guide repository from AppContainer
 * and a back action that pops one entry; the back lambda is remembered per navController, so it
 * stays the same object across recompositions.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.settings.GuideSizingScreen

class AppNavHostContent5(
    private val container: AppContainer,
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val shootGuideRepository = container.shootGuideRepository
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        GuideSizingScreen(
            repository = shootGuideRepository,
            onBack = onBack,
        )
    }
}
