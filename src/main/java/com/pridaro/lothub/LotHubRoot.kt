package com.pridaro.lothub

import androidx.compose.runtime.Composable
import com.pridaro.lothub.ui.nav.AppNavHost
import com.pridaro.lothub.ui.theme.LothubTheme

/** The app's whole UI: the theme around the navigation graph. */
@Composable
fun LotHubRoot() {
    LothubTheme { AppNavHost() }
}
