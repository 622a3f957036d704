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
import com.pridaro.lothub.ui.photolib.SyncStoresEffect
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
            val factory = viewModelFactory {
                initializer {
                    // The initializer runs only when this owner has no SyncStoresViewModel yet, so
                    // it receives the application context rather than one tied to a screen.
                    val app = context.applicationContext as android.app.Application
                    SyncStoresViewModel(
                        app = app,
                        storesRepo = container.storesRepository,
                        authRepo = container.authRepository,
                        syncedStoresStore = container.syncedStoresStore,
                        photoIndexStore = container.photoLibraryIndexStore,
                        photoLibraryStore = container.photoLibraryStore,
                        downloadQueue = container.photoDownloadQueue,
                        staleCoversStore = container.staleCoversStore,
                    )
                }
            }
            // Tied to the current ViewModelStoreOwner, so recompositions reuse one instance and
            // the factory is ignored after the first call.
            val vm: SyncStoresViewModel = viewModel(factory = factory)
            // Navigation side effects emitted by the VM.
            LaunchedEffect(vm) {
                vm.effects.collect { effect ->
                    when (effect) {
                        SyncStoresEffect.SignOut -> {
                            // popUpTo(0) inclusive empties the whole back stack, so Back from
                            // login cannot return here after sign-out.
                            navController.navigate("login") { popUpTo(0) { inclusive = true } }
                        }
                        is SyncStoresEffect.OpenRecord -> Unit
                    }
                }
            }
            SyncStoresScreen(
                viewModel = vm,
                onBack = { navController.popBackStack() },
            )
        }
