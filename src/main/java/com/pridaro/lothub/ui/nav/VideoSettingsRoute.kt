package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.settings.VideoSettingsScreen

/**
 * Composes [VideoSettingsScreen] with the container's UI prefs and video
 * sync queue; going back pops the back stack of [navController].
 */
internal class VideoSettingsRoute(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    public operator fun invoke(
        scope: AnimatedContentScope,
        back: NavBackStackEntry,
    ) {
        // Both dependencies are read from the container on every composition rather than held by
        // this route.
        val videoPrefs = container.uiPrefs
        val syncQueue = container.videoSyncQueue
        // Remembered per navController so the callback stays the same instance between
        // recompositions; the Boolean result is discarded.
        val pop = remember(navController) { { navController.popBackStack(); Unit } }
        VideoSettingsScreen(
            videoPrefs,
            syncQueue,
            pop,
        )
    }
}
