/*
 * Wires the settings screen into the navigation host, using dependencies taken from the app
 * container. A composable invoke builds remembered callbacks that either navigate to a named route
 * or act on container services, then hands them and the container values to SettingsScreen.
 * Logging out signs out, forgets time clock state and clears the back stack before showing login.
 * Sync now starts the photo upload in the app scope and queues video uploads, returning how many
 * cars it found.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.settings.SettingsScreen

import kotlinx.coroutines.launch

internal class AppNavSettingsEntry(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    /**
     * Called as the composable body of a navigation destination; the animation scope and back
     * stack entry are accepted only to match that call shape.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        val uiPrefs = container.uiPrefs
        val reminderSnooze = container.reminderSnooze
        val shootGuideRepository = container.shootGuideRepository
        val sessionIdentity = container.sessionIdentity
        val diagnosticsReporter = container.diagnosticsReporter
        val cameraRollPurgeReadiness = container.cameraRollPurgeReadiness
        // The trailing Unit discards the Boolean from popBackStack so the lambda fits a callback
        // that returns nothing; remember keeps one instance per controller so SettingsScreen gets
        // stable callbacks across recompositions.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        val openVideoSettings = remember(navController) { { navController.navigate("video-settings") } }
        val openSyncStores = remember(navController) { { navController.navigate("sync-stores") } }
        val openUpdates = remember(navController) { { navController.navigate("updates") } }
        val openChangePassword = remember(navController) { { navController.navigate("change-password") } }
        val signOutAndLogin = remember(container, navController) {
            {
                container.authRepository.signOut()
                container.timeClockRepository.forget()
                navController.navigate("login") {
                    // Popping up to 0 inclusively clears every prior destination, so back from
                    // login cannot return to signed-in screens.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        val openAppProbe = remember(navController) { { navController.navigate("app-probe") } }
        val openGuideSizing = remember(navController) { { navController.navigate("guide-sizing") } }
        val openSendMessage = remember(navController) { { navController.navigate("send-message") } }
        val syncPending = remember(container) {
            {
                val pendingPhotoCars = container.cameraRollPurgeReadiness.pendingCars(container.carSyncStatusStore)
                // Photo sync runs on the app scope, so it outlives this screen and the count below
                // is returned before uploads finish.
                container.appScope.launch { container.cameraRollPurgeReadiness.syncPendingPhotos(pendingPhotoCars) }
                val pendingVideoCars = container.cameraRollPurgeReadiness.pendingCars(container.videoStatusStore)
                pendingVideoCars.forEach { carId -> container.videoSyncQueue.enqueue(carId) }
                // A car pending both photos and video is counted twice, e.g. 3 photo cars and 2
                // video cars give 5.
                pendingPhotoCars.size + pendingVideoCars.size
            }
        }
        SettingsScreen(
            uiPrefs = uiPrefs,
            onBack = onBack,
            onVideoQualityClick = openVideoSettings,
            onSyncStoresClick = openSyncStores,
            onUpdatesClick = openUpdates,
            onChangePasswordClick = openChangePassword,
            onLogOut = signOutAndLogin,
            onAppProbeClick = openAppProbe,
            onGuideSizingClick = openGuideSizing,
            onSendMessageClick = openSendMessage,
            sessionIdentity = sessionIdentity,
            diagnosticsReporter = diagnosticsReporter,
            reminderSnooze = reminderSnooze,
            shootGuideRepository = shootGuideRepository,
            purgeReadiness = cameraRollPurgeReadiness,
            onSyncNow = syncPending,
        )
    }
}
