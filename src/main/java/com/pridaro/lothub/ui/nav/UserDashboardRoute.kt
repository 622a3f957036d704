/*
 * Shows the user dashboard: it builds a MyStatsViewModel and a TimeClockViewModel from the shared
 * container and passes both to the screen with three callbacks, one popping the back stack and two
 * navigating to the My Stats and Time Clock routes.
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
import com.pridaro.lothub.ui.dashboard.UserDashboardScreen
import com.pridaro.lothub.ui.mystats.MyStatsViewModel
import com.pridaro.lothub.ui.timeclock.TimeClockViewModel

/**
 * Builds the user dashboard. Navigates into My Stats and Time Clock.
 */
internal class UserDashboardRoute(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val statsFactory =
            viewModelFactory {
                initializer { MyStatsViewModel(container.myStatsRepository, container.timeClockRepository) }
            }
        val statsVm: MyStatsViewModel = viewModel(factory = statsFactory)
        val clockFactory =
            viewModelFactory {
                initializer { TimeClockViewModel(container.timeClockRepository, container.punchLocator) }
            }
        // Each ViewModel is keyed by its class in this entry's store, so the two never collide,
        // and both are distinct from the ones the My Stats and Time Clock entries create.
        val clockVm: TimeClockViewModel = viewModel(factory = clockFactory)
        val onBack: () -> Unit = { navController.popBackStack() }
        // navigate throws IllegalArgumentException if no destination in the graph matches the
        // route string.
        val onMyStats = { navController.navigate("my-stats") }
        val onTimeClock = { navController.navigate("time-clock") }
        UserDashboardScreen(statsVm, clockVm, onBack, onMyStats, onTimeClock)
    }
}
