/*
 * Hosts the session review destination: reads the posting, window and dealer arguments from the
 * back stack entry, builds a SessionReviewViewModel through an initializer factory fed by
 * AppContainer stores, and renders SessionReviewScreen. Back pops one entry. The attach callback
 * picks one of three exits, depending on how many photos were attached and whether the vehicle
 * already had photos.
 */
package com.pridaro.lothub.ui.nav

import android.app.Application
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.review.SessionReviewScreen
import com.pridaro.lothub.ui.review.SessionReviewViewModel

/**
 * Session review destination: builds the review view model from the route arguments and
 * routes back to the vehicle screens once photos were attached.
 */
class AppNavHostContent41(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val context: Context
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Bundle.getLong already returns 0 for an absent key, so these elvis fallbacks apply only
        // when the entry has no argument bundle at all; in that case dealerIdArg is -1 and
        // dealerId becomes null.
        val postingId: Long = backStackEntry.arguments?.getLong("postingId") ?: 0L
        val windowStart: Long = backStackEntry.arguments?.getLong("windowStart") ?: 0L
        val dealerIdArg: Long = backStackEntry.arguments?.getLong("dealerId") ?: -1L
        // A negative dealer id means none was given.
        val dealerId: Long? = if (dealerIdArg >= 0L) dealerIdArg else null

        // A new builder and factory are made on each recomposition, but viewModel() uses the
        // factory only when the entry's ViewModelStore has no SessionReviewViewModel yet, so later
        // recompositions get the existing instance.
        val builder = InitializerViewModelFactoryBuilder()
        val initializer = remember(context, postingId, dealerId, windowStart, container) {
            { extras: CreationExtras ->
                createSessionReviewViewModel(context, postingId, dealerId, windowStart, container, extras)
            }
        }
        builder.addInitializer(SessionReviewViewModel::class, initializer)
        val factory = builder.build()

        val vm: SessionReviewViewModel = viewModel(factory = factory)

        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        val onAttach = remember(navController, postingId, container, this@Content) {
            { attachedCount: Int, hasExistingPhotos: Boolean ->
                handlePhotosAttached(navController, postingId, container, this@Content, attachedCount, hasExistingPhotos)
            }
        }
        SessionReviewScreen(vm = vm, onBack = onBack, onAttach = onAttach)
    }

    private fun createSessionReviewViewModel(
        context: Context,
        postingId: Long,
        dealerId: Long?,
        windowStart: Long,
        container: AppContainer,
        extras: CreationExtras
    ): SessionReviewViewModel {
        // The view model gets the Application rather than the raw Context; the cast throws if
        // applicationContext is not an Application.
        val application = context.applicationContext as Application
        return SessionReviewViewModel(
            app = application,
            postingId = postingId,
            dealerId = dealerId,
            windowStart = windowStart,
            stagedStore = container.stagedPhotoStore,
            captureSessionStore = container.captureSessionStore,
            overlayController = container.overlayController,
            stagedRecordRepository = container.stagedRecordRepository,
            existingPhotosSource = container.existingPhotosSource,
            videoConfigRepository = container.videoConfigRepository,
            stagedVideoClipStore = container.stagedVideoClipStore,
            videoSyncQueue = container.videoSyncQueue,
            videoSessionImporter = container.videoSessionImporter,
            uiPrefs = container.uiPrefs,
            sessionReporter = container.sessionReporter
        )
    }

    /**
     * With attachedCount 3 and existing photos, opens the vehicle photos route with the count;
     * with 3 and no existing photos, queues a car sync and returns to the vehicle screen; with 0,
     * pops one entry.
     */
    private fun handlePhotosAttached(
        navController: NavHostController,
        postingId: Long,
        container: AppContainer,
        scope: AnimatedContentScope,
        attachedCount: Int,
        hasExistingPhotos: Boolean
    ) {
        if (attachedCount > 0 && hasExistingPhotos) {
            navController.navigate(Routes.vehiclePhotos(postingId, attachedCount)) {
                // Clears everything above the vehicle screen but keeps that screen, so back from
                // the photos route lands on it.
                popUpTo("vehicle/{postingId}?title={title}") { inclusive = false }
            }
            return
        }

        if (attachedCount > 0) {
            // The dealer id comes from the staged photo store rather than the route argument, and
            // is null when nothing is staged for this posting.
            container.carSyncQueue.enqueue(
                postingId = postingId,
                dealerId = container.stagedPhotoStore.get(postingId)?.dealerId
            )
            // getBackStackEntry throws when the route is not on the stack; runCatching turns that
            // into null, so the count handoff is skipped.
            val vehicleEntry = runCatching {
                navController.getBackStackEntry("vehicle/{postingId}?title={title}")
            }.getOrNull()
            // Hands the count to the vehicle entry's saved state before popping back to it.
            vehicleEntry?.savedStateHandle?.set("justAttachedPhotos", attachedCount)
            navController.popBackStack("vehicle/{postingId}?title={title}", inclusive = false)
            return
        }

        navController.popBackStack()
    }
}
