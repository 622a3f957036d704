/*
 * Builds the sync hub destination: it creates or reuses a SyncHubViewModel wired to the app
 * container's car and video sync stores and queues, the vehicles repository and UI prefs, then
 * shows SyncHubScreen, whose back action pops the navigation stack.
 */
package com.pridaro.lothub.ui.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.sync.SyncHubScreen
import com.pridaro.lothub.ui.sync.SyncHubViewModel

@Composable
internal fun SyncHubRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController,
    context: Context,
    container: AppContainer,
) {
            // The factory is only a recipe: viewModel() runs the initializer only when the current
            // ViewModelStoreOwner holds no SyncHubViewModel yet, so recompositions reuse the same
            // instance.
            val factory = viewModelFactory {
                initializer {
                    val app = context.applicationContext as android.app.Application
                    SyncHubViewModel(
                        app = app,
                        carSyncStatusStore = container.carSyncStatusStore,
                        carSyncQueue = container.carSyncQueue,
                        videoStatusStore = container.videoStatusStore,
                        videoSyncQueue = container.videoSyncQueue,
                        vehiclesRepository = container.vehiclesRepository,
                        uiPrefs = container.uiPrefs,
                    )
                }
            }
            val vm: SyncHubViewModel = viewModel(factory = factory)
            // popBackStack returns to the previous destination; if there is nothing to pop it
            // returns false and this screen stays.
            SyncHubScreen(viewModel = vm, onBack = { navController.popBackStack() })
        }
