/*
 * Fixed palette of colors for the dark and light themes, including print queue card surfaces and
 * amber alert colors.
 */
package com.pridaro.lothub.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each long is ARGB, so the leading FF makes every color in this file fully opaque.
 */
val BluePrimaryDark = Color(0xFFA6C8FF)
val OnBluePrimaryDark = Color(0xFF00315C)
val BlueContainerDark = Color(0xFF17457B)
val OnBlueContainerDark = Color(0xFFD3E3FF)
val SecondaryDark = Color(0xFFBEC6DC)
val TertiaryDark = Color(0xFFBCC7E8)
val BackgroundDark = Color(0xFF0F1418)
/**
 * Same value as BackgroundDark, so background and surface look identical in the dark theme.
 */
val SurfaceDark = Color(0xFF0F1418)
val SurfaceContainerDark = Color(0xFF1B2127)
val SurfaceContainerHighDark = Color(0xFF252B31)
val PrintQueueCardSurfaceDark = Color(0xFF363E46)
val OnSurfaceDark = Color(0xFFE1E2E8)
val OnSurfaceVariantDark = Color(0xFFC2C7CF)
val OutlineDark = Color(0xFF8C9199)
val ErrorDark = Color(0xFFFFB4AB)
val BluePrimaryLight = Color(0xFF083AC4)
val OnPrimaryLight = Color(0xFFFFFFFF)
val PrimaryContainerLight = Color(0xFFD8E2FF)
val OnPrimaryContainerLight = Color(0xFF001B3E)
val BackgroundLight = Color(0xFFF7F9FC)
/**
 * Matches BackgroundLight, the same pairing as in the dark theme.
 */
val SurfaceLight = Color(0xFFF7F9FC)
/**
 * Written with lowercase hex digits; Kotlin hex literals ignore case, so the value is unchanged.
 */
val SurfaceContainerLight = Color(0xFFeceef4)
val SurfaceContainerHighLight = Color(0xFFE5E8EF)
val PrintQueueCardSurfaceLight = Color(0xFFFFFFFF)
val OnSurfaceLight = Color(0xFF1A1C1E)
val OnSurfaceVariantLight = Color(0xFF43474E)
val OutlineLight = Color(0xFF73777F)
val SecondaryLight = Color(0xFF565E71)
val TertiaryLight = Color(0xFF3E5B8C)
val ErrorLight = Color(0xFFBA1A1A)

/**
 * Amber values whose names pair with the alert, onAlert and alertContainer fields of AlertColors.
 */
val AlertAmberDark = Color(0xFFFFB74D)
/**
 * Identical to AlertAmberDark, so the dark alert and its container share one color, unlike the
 * light pair.
 */
val AlertAmberContainerDark = Color(0xFFFFB74D)
val OnAlertAmberDark = Color(0xFF241A00)
val AlertAmberLight = Color(0xFFB4690E)
val AlertAmberContainerLight = Color(0xFFFFDDB0)
val OnAlertAmberLight = Color(0xFF3A2200)
