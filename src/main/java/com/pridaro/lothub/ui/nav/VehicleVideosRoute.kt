/*
 * Maps a navigation entry onto the videos screen: it reads the ID arguments first, a ViewModel
 * initializer then captures them along with shared container services, and the screen receives the
 * resulting ViewModel plus two back-stack callbacks.
 */
package com.pridaro.lothub.ui.nav

import android.app.Application
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.video.VehicleVideosScreen
import com.pridaro.lothub.ui.video.VehicleVideosViewModel

/**
 * Composes [VehicleVideosScreen] for a destination with `postingId` and
 * `dealerId` arguments. Builds the ViewModel from those arguments plus the
 * container's staged-clip store, sync queue, status store and prefs.
 * Both screen callbacks pop the back stack of [navController].
 */
internal class VehicleVideosRoute(
    private val navController: NavHostController,
    private val context: Context,
    private val container: AppContainer,
) {
    @Composable
    public operator fun invoke(
        scope: AnimatedContentScope,
        back: NavBackStackEntry,
    ) {
        // Both IDs fall back only when the arguments bundle is null; if the bundle exists but
        // lacks a key, Bundle.getLong returns 0L, so dealerId can then be 0 rather than -1.
        val postingId = back.arguments?.getLong("postingId") ?: 0L
        val dealerId = back.arguments?.getLong("dealerId") ?: -1L
        // The factory is rebuilt on every recomposition, yet viewModel() runs the initializer only
        // when its store holds no VehicleVideosViewModel, so the IDs captured at first creation
        // stay in effect for this entry.
        val videosFactory =
            InitializerViewModelFactoryBuilder().apply {
                initializer {
                    VehicleVideosViewModel(
                        app = context.applicationContext as Application,
                        postingId = postingId,
                        storeDealerId = dealerId,
                        stagedStore = container.stagedVideoClipStore,
                        videoSyncQueue = container.videoSyncQueue,
                        videoStatusStore = container.videoStatusStore,
                        uiPrefs = container.uiPrefs,
                    )
                }
            }.build()
        val vm: VehicleVideosViewModel = viewModel(factory = videosFactory)
        // Each callback is remembered against navController, keeping the lambda instance stable
        // across recompositions until the controller changes.
        val pop = remember(navController) { { navController.popBackStack(); Unit } }
        val popOnDone = remember(navController) { { navController.popBackStack(); Unit } }
        VehicleVideosScreen(vm, onBack = pop, onDone = popOnDone)
    }
}
