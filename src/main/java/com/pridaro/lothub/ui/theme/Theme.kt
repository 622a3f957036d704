/*
 * Builds the app's Material 3 theme from one dark-or-light flag. That flag picks one of two fixed
 * colour schemes and the matching amber alert palette. The alert palette travels through a
 * composition local, so content can read it alongside MaterialTheme's colours. Shapes come from
 * LotHubShapes in both modes.
 */
package com.pridaro.lothub.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Any colour role not set here keeps darkColorScheme's default. onBackground reuses the surface
 * text colour, so text looks the same on the background as on a surface.
 */
private val DarkColors = darkColorScheme(
    primary = BluePrimaryDark,
    onPrimary = OnBluePrimaryDark,
    primaryContainer = BlueContainerDark,
    onPrimaryContainer = OnBlueContainerDark,
    secondary = SecondaryDark,
    tertiary = TertiaryDark,
    background = BackgroundDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    surfaceContainer = SurfaceContainerDark,
    surfaceContainerHigh = SurfaceContainerHighDark,
    outline = OutlineDark,
    error = ErrorDark,
)

private val LightColors = lightColorScheme(
    primary = BluePrimaryLight,
    onPrimary = OnPrimaryLight,
    primaryContainer = PrimaryContainerLight,
    onPrimaryContainer = OnPrimaryContainerLight,
    secondary = SecondaryLight,
    tertiary = TertiaryLight,
    background = BackgroundLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight,
    onSurfaceVariant = OnSurfaceVariantLight,
    surfaceContainer = SurfaceContainerLight,
    surfaceContainerHigh = SurfaceContainerHighLight,
    outline = OutlineLight,
    error = ErrorLight,
)

/** The amber alert palette of the current theme, provided by [LothubTheme]. */
val LocalAlertColors = staticCompositionLocalOf {
    // This default applies when no LothubTheme sits above the reader, and it is the light palette.
    // Because the local is static, a change in the provided value recomposes the whole provided
    // subtree instead of tracking single readers.
    AlertColors(AlertAmberLight, OnAlertAmberLight, AlertAmberContainerLight)
}

/** Labels with tabular figures, so counts and prices line up in columns. */
val tabularLabel = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum")

@Composable
fun LothubTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The alert palette follows the same flag as the colour scheme, so alerts and colours never
    // mix light and dark.
    val alert = if (darkTheme) {
        AlertColors(AlertAmberDark, OnAlertAmberDark, AlertAmberContainerDark)
    } else {
        AlertColors(AlertAmberLight, OnAlertAmberLight, AlertAmberContainerLight)
    }
    // The provider wraps MaterialTheme, so everything in content sees both the alert palette and
    // the scheme.
    CompositionLocalProvider(LocalAlertColors provides alert) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes = LotHubShapes,
            content = content,
        )
    }
}
