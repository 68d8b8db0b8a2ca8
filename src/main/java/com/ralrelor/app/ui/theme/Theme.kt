package com.ralrelor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// MainScreen writes its status text in onPrimary on the background, so light mode pairs a light
// primary with dark text.
private val LightColors = lightColorScheme(
    primary = Color(0xFFA9C6FB),
    onPrimary = splash_text_light,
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
