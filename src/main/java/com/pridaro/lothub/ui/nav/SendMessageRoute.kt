/*
 * Exposes SendMessageScreen as a navigation destination, giving it the container's messages
 * repository and a back callback that pops the nav controller's back stack.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.settings.SendMessageScreen

internal class SendMessageRoute(private val container: AppContainer, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, back: NavBackStackEntry) {
        val messagesRepository = container.messagesRepository
        // Remembered per navController so the lambda stays the same instance across
        // recompositions; the trailing Unit discards popBackStack's Boolean result.
        val pop = remember(navController) { { navController.popBackStack(); Unit } }
        SendMessageScreen(
            repository = messagesRepository,
            onBack = pop,
        )
    }
}
