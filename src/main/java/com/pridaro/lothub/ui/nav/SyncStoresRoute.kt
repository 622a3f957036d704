/*
 * Builds the store sync destination: it creates or reuses a SyncStoresViewModel fed by the
 * container's stores and auth repositories, photo library stores, download queue and stale covers
 * store, then shows SyncStoresScreen. A launched effect tied to the ViewModel handles sign-out,
 * and back pops the stack.
 */
package com.pridaro.lothub.ui.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.photolib.SyncStoresScreen
import com.pridaro.lothub.ui.photolib.SyncStoresViewModel

@Composable
internal fun SyncStoresRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController,
    context: Context,
    container: AppContainer,
) {
            // The initializer runs only when the current ViewModelStoreOwner has no
            // SyncStoresViewModel yet, so container dependencies are read once per owner, not on
            // each recomposition.
            val factory = viewModelFactory {
                initializer {
                    val app = context.applicationContext as android.app.Application
                    SyncStoresViewModel(
                        app = app,
                        storesRepository = container.storesRepository,
                        authRepository = container.authRepository,
                        syncedStoresStore = container.syncedStoresStore,
                        indexStore = container.photoLibraryIndexStore,
                        fileStore = container.photoLibraryStore,
                        downloadQueue = container.photoDownloadQueue,
                        staleCoversStore = container.staleCoversStore,
                    )
                }
            }
            // Keying the effect below on vm means its collection restarts only if a different
            // ViewModel instance comes back, and it is cancelled when this route leaves
            // composition.
            val vm: SyncStoresViewModel = viewModel(factory = factory)
            // Sign-out goes to login with the back stack cleared.
            LaunchedEffect(vm) { collectSignedOut(vm, navController) }
            SyncStoresScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
            )
        }
