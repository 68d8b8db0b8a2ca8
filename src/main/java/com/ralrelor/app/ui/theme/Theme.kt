package com.ralrelor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(
    primary = serverBoxButtonLight,
    onPrimary = white,
    secondary = line2_color,
    background = splash_background_light,
    onBackground = splash_text_light,
    surface = serverBoxBackgroundLight,
    onSurface = serverBoxTextLight,
    onSurfaceVariant = serverBoxSecondaryTextLight
)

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
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
