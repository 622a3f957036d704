/*
 * Wires the vehicle detail route into a Compose navigation graph. It reads the posting id and
 * title from the back stack entry's arguments and builds a ViewModel from AppContainer
 * dependencies, then renders the screen with navigation lambdas. The entry's savedStateHandle
 * carries a just-attached photo count into the screen, and the screen resets it to zero through
 * the same handle. Two LaunchedEffects run beside the screen while it is composed: one passes the
 * ViewModel and controller to watchSignedOut, and the other turns one-shot effects into activity
 * launches. The time-clock prompt is composed after the screen.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.timeclock.NotClockedInPrompt
import com.pridaro.lothub.ui.vehicledetail.VehicleDetailEffect
import com.pridaro.lothub.ui.vehicledetail.VehicleDetailScreen
import com.pridaro.lothub.ui.vehicledetail.VehicleDetailViewModel

/**
 * `vehicle/{postingId}` destination.
 *
 * Builds the [VehicleDetailViewModel] and renders [VehicleDetailScreen] with its
 * navigation callbacks, then mounts the [NotClockedInPrompt], which can route to
 * the user dashboard.
 */
class VehicleDetailComposable(
    private val navController: NavHostController,
    private val container: AppContainer,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Bundle.getLong already yields 0 for an absent key, so the elvis only covers a null
        // arguments bundle; either way the ViewModel is then built for posting id 0.
        val postingId = backStackEntry.arguments?.getLong("postingId") ?: 0L
        // Unlike getLong, getString returns null for a missing key, so "Vehicle" covers both a
        // missing bundle and a missing "title" argument.
        val title = backStackEntry.arguments?.getString("title") ?: "Vehicle"
        // Count of just-attached photos handed back through the saved state;
        // the screen clears it again through onClearJustAttached.
        val justAttachedPhotos by backStackEntry.savedStateHandle
            .getStateFlow("justAttachedPhotos", 0)
            .collectAsStateWithLifecycle()

        // The initializer only runs when the current ViewModelStoreOwner, which under NavHost is
        // this back stack entry, has no VehicleDetailViewModel yet; later recompositions reuse
        // that instance, so the postingId captured on first creation is the one it keeps.
        val viewModel: VehicleDetailViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    VehicleDetailViewModel(
                        postingId = postingId,
                        vehiclesRepository = container.vehiclesRepository,
                        authRepository = container.authRepository,
                        keyListRepository = container.keyListRepository,
                        notesRepository = container.notesRepository,
                        sessionIdentity = container.sessionIdentity,
                        captureSessionStore = container.captureSessionStore,
                        stagedPhotoStore = container.stagedPhotoStore,
                        stagedRecordRepository = container.stagedRecordRepository,
                        uiPrefs = container.uiPrefs,
                        shootGuideRepository = container.shootGuideRepository,
                        vehicleImagesSource = container.vehicleImagesSource,
                        carSyncQueue = container.carSyncQueue,
                        carSyncStatusStore = container.carSyncStatusStore,
                        billingRepository = container.billingRepository,
                        printQueueStore = container.printQueueStore,
                        printQueueRepository = container.printQueueRepository,
                        videoConfigRepository = container.videoConfigRepository,
                        addendumRepository = container.addendumRepository,
                    )
                }
            },
        )
        // remember hands the screen the same lambda on every recomposition; the trailing Unit
        // makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }

        // Keyed on the ViewModel instance, so the coroutine starts once for this entry and is
        // cancelled when the entry leaves composition.
        LaunchedEffect(viewModel) { watchSignedOut(viewModel, navController) }
        // Collects the ViewModel's one-shot effects while this entry is composed.
        LaunchedEffect(viewModel, navController) {
            // collect suspends for as long as the effect is active, so effects emitted while this
            // entry is not composed are not handled here.
            viewModel.effects.collect { effect ->
                when (effect) {
                    is VehicleDetailEffect.LaunchAppIntent -> runCatching {
                        // runCatching swallows any exception from startActivity, such as
                        // ActivityNotFoundException when no installed app handles the intent, so a
                        // missing handler does not crash the screen.
                        navController.context.startActivity(effect.intent)
                    }
                }
            }
        }

        VehicleDetailScreen(
            title = title,
            mvi = viewModel,
            snooze = container.reminderSnooze,
            onBack = onBack,
            onVehiclePhotos = remember(navController, postingId) {
                { navController.navigate(Routes.vehiclePhotos(postingId)) }
            },
            onVehicleVideos = remember(navController, postingId) {
                { dealerId: Long ->
                    navController.navigate(Routes.vehicleVideos(postingId, dealerId))
                }
            },
            justAttachedPhotos = justAttachedPhotos,
            onClearJustAttached = remember(backStackEntry) {
                {
                    // Writing 0 under the same key updates the StateFlow returned by getStateFlow,
                    // so justAttachedPhotos recomposes as 0; a later screen can set a new count
                    // under this key.
                    backStackEntry.savedStateHandle["justAttachedPhotos"] =
                        0
                }
            },
        )

        // Prompt for a user who is not clocked in; it can route to the user dashboard.
        NotClockedInPrompt(
            timeClockRepository = container.timeClockRepository,
            snooze = container.reminderSnooze,
            onGoToDashboard = remember(navController) {
                { navController.navigate("user-dashboard") }
            },
        )
    }
}
