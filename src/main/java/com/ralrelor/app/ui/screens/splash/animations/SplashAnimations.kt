/*
 * Two text composables that animate their entrance once. AnimatedTextWithFadeIn runs its fade and
 * then its colour shift from a single LaunchedEffect. FadeInTextFromLeft relies on
 * AnimatedVisibility seeing visible switch from false to true.
 */
package com.ralrelor.app.ui.screens.splash.animations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * The text fades in while its colour settles from [animationColor] to [textColor].
 */
@Composable
fun AnimatedTextWithFadeIn(
    text: String,
    textStyle: TextStyle,
    textColor: Color,
    animationColor: Color,
    modifier: Modifier = Modifier
) {
    val alpha = remember { Animatable(0f) }
    var settled by remember { mutableStateOf(false) }
    // Starts only once settled turns true after the 1000 ms fade, so the colour shift ends about
    // 2200 ms after first composition.
    val color by animateColorAsState(if (settled) textColor else animationColor, tween(1200), label = "textColor")
    // Keyed on text, but alpha stays at 1 and settled stays true, so a later text appears at once
    // in textColor without animating again.
    LaunchedEffect(text) {
        alpha.animateTo(1f, tween(1000))
        settled = true
    }
    Text(text = text, style = textStyle, color = color, modifier = modifier.alpha(alpha.value))
}

/**
 * The text slides in from the left edge while fading in.
 */
@Composable
fun FadeInTextFromLeft(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textColor: Color
) {
    var visible by remember { mutableStateOf(false) }
    // visible must start false and change after composition; starting it true would show the text
    // with no enter animation.
    LaunchedEffect(Unit) { visible = true }
    // The slide's initial offset is minus the full width, so the text starts one width to the
    // left.
    AnimatedVisibility(
        visible = visible,
        enter = slideInHorizontally(tween(800)) { -it } + fadeIn(tween(800))
    ) {
        Text(text = text, style = style, color = textColor, modifier = modifier)
    }
}
