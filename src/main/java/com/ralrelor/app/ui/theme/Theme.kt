/*
 * Defines the app's light and dark Material 3 colour schemes and the theme composable that picks
 * one from darkTheme. The caller decides darkTheme, so this code never reads the system setting
 * itself.
 */
package com.ralrelor.app.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// MainScreen writes its status text in onPrimary on the background, so light mode pairs the
// blue primary with dark text.
private val LightColors = lightColorScheme(
    primary = serverBoxButtonLight,
    onPrimary = splash_text_light,
    secondary = line2_color,
    background = splash_background_light,
    onBackground = splash_text_light,
    surface = serverBoxBackgroundLight,
    onSurface = serverBoxTextLight,
    onSurfaceVariant = serverBoxSecondaryTextLight
)

/**
 * Uses the same roles as the light scheme, except that onPrimary is plain white instead of the
 * light text colour.
 */
private val DarkColors = darkColorScheme(
    primary = serverBoxButtonDark,
    onPrimary = white,
    secondary = line2_color,
    background = splash_background_dark,
    onBackground = splash_text_dark,
    surface = serverBoxBackgroundDark,
    onSurface = serverBoxTextDark,
    onSurfaceVariant = serverBoxSecondaryTextDark
)

@Composable
fun RalreLorTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Roles not named in either scheme keep the lightColorScheme or darkColorScheme defaults.
    val colors = if (darkTheme) DarkColors else LightColors
    // Untinted icons and text take the background's text colour instead of black.
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}
