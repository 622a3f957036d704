/*
 * Shows the My Stats destination by building a MyStatsViewModel from the app container's stats and
 * time-clock repositories and passing it to the screen, along with a back action that pops the
 * navigation stack.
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
import com.pridaro.lothub.ui.mystats.MyStatsScreen
import com.pridaro.lothub.ui.mystats.MyStatsViewModel

/**
 * Builds the My Stats screen with its own ViewModel.
 */
internal class MyStatsRoute(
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
                initializer { MyStatsViewModel(container.myStatsRepository, container.timeClockRepository) }
            }
        // The factory is rebuilt on every recomposition, but viewModel only runs its initializer
        // when the current store owner holds no MyStatsViewModel yet, so the state survives
        // recomposition.
        val vm: MyStatsViewModel = viewModel(factory = factory)
        val onBack: () -> Unit = { navController.popBackStack() }
        MyStatsScreen(vm, onBack)
    }
}
