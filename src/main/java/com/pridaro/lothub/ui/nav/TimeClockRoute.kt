/*
 * Shows the Time Clock destination: a TimeClockViewModel is built from the container's time-clock
 * repository and punch locator, then handed to the screen together with a back action that pops
 * the navigation stack.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pridaro.lothub.AppContainer
import com.pridaro.lothub.ui.timeclock.TimeClockScreen
import com.pridaro.lothub.ui.timeclock.TimeClockViewModel

/**
 * Builds the Time Clock screen with its own ViewModel.
 */
internal class TimeClockRoute(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val factory =
            viewModelFactory {
                initializer { TimeClockViewModel(container.timeClockRepository, container.punchLocator) }
            }
        // With no explicit owner, viewModel uses the nearest ViewModelStoreOwner, which inside a
        // NavHost is the back stack entry, so the ViewModel lives until this entry is popped.
        val vm: TimeClockViewModel = viewModel(factory = factory)
        val onBack: () -> Unit = { navController.popBackStack() }
        TimeClockScreen(vm, onBack)
    }
}
