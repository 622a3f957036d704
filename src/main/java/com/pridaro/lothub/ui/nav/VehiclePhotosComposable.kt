/*
 * Wires the vehicle photos route into a Compose navigation graph. It reads the posting id and a
 * just-attached count from the entry's arguments and builds a ViewModel from AppContainer stores
 * with the application context, then renders the screen. Unlike the detail screen, the count here
 * comes from route arguments, so it stays fixed for the life of the entry. Adding photos calls the
 * capture launcher synchronously inside the click lambda and uses its Boolean result to decide
 * whether the ViewModel hears about the attempt.
 */
package com.pridaro.lothub.ui.nav

import android.app.Application
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.nativecapture.NativeCaptureLauncher
import com.pridaro.lothub.ui.photos.VehiclePhotosScreen
import com.pridaro.lothub.ui.photos.VehiclePhotosViewModel

/**
 * `vehicle/{postingId}/photos` destination.
 *
 * Builds the [VehiclePhotosViewModel] and renders [VehiclePhotosScreen]. Adding
 * photos hands off to the camera through [NativeCaptureLauncher]; when no camera
 * app can be launched the ViewModel is told so.
 */
class VehiclePhotosComposable(
    private val navController: NavHostController,
    private val context: Context,
    private val container: AppContainer,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val postingId = backStackEntry.arguments?.getLong("postingId") ?: 0L
        // getInt returns 0 for an absent key, so a route without "justAttached" and a null bundle
        // both give 0.
        val justAttached = backStackEntry.arguments?.getInt("justAttached") ?: 0

        // The factory only runs when no VehiclePhotosViewModel exists yet for this entry;
        // recompositions reuse the instance built with the first postingId.
        val viewModel: VehiclePhotosViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    // The ViewModel gets the application context instead of the composable's
                    // context, so it holds no reference to a shorter-lived Context.
                    VehiclePhotosViewModel(
                        app = context.applicationContext as Application,
                        postingId = postingId,
                        stagedStore = container.stagedPhotoStore,
                        existingPhotosSource = container.manageExistingPhotosSource,
                        stagedRecordRepository = container.stagedRecordRepository,
                        carSyncQueue = container.carSyncQueue,
                        arrangementStore = container.listingSendArrangementStore,
                        carSyncStatusStore = container.carSyncStatusStore,
                    )
                }
            },
        )

        // Each callback is wrapped in remember so the screen receives stable lambdas; onAddPhotos
        // is keyed on context, container, postingId and viewModel, so it is rebuilt whenever any
        // of them changes.
        VehiclePhotosScreen(
            mvi = viewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
            // Resending also just pops this screen off the back stack.
            onResend = remember(navController) { { navController.popBackStack(); Unit } },
            onAddPhotos = remember(context, container, postingId, viewModel) {
                {
                    // Only a failed launch reaches the ViewModel.
                    val launched = NativeCaptureLauncher.start(
                        context = context,
                        captureSessionStore = container.captureSessionStore,
                        stagedStore = container.stagedPhotoStore,
                        overlayController = container.overlayController,
                        postingId = postingId,
                    )
                    // The ViewModel is only told about a launch when start returns false; a
                    // successful launch leaves it untouched here.
                    if (!launched) viewModel.notifyNoCameraApp()
                }
            },
            justAttachedPhotos = justAttached,
        )
    }
}
