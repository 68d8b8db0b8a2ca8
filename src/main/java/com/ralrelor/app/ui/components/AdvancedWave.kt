/*
 * Draws an animated sine line with a filled area below it, whose amplitude follows a value scaled
 * against a maximum. The ratio animates toward each new target over animationDuration. Meanwhile
 * an infinite phase animation scrolls the wave once every three seconds. Both values drive the
 * Canvas on every frame: the fill is drawn first, then a wide glow stroke, then the thin line on
 * top.
 */
package com.ralrelor.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.ralrelor.app.ui.screens.main.getUnitMultiplier
import kotlin.math.PI
import kotlin.math.sin

/**
 * A moving sine wave whose height is [value] in [unitType] measured against [maxPossibleValue]
 * (already in the units getUnitMultiplier gives), so waves sharing one max compare. [yOffset]
 * shifts the wave along its length so two waves do not overlap.
 */
@Composable
fun AdvancedWave(
    modifier: Modifier = Modifier,
    value: Float,
    unitType: String,
    maxPossibleValue: Float,
    animationDuration: Int,
    amplitudeScale: Float,
    lineColor: Color,
    glowColor: Color,
    yOffset: Float = 0f,
    lineThickness: Float,
    strokeColor: Color,
    glowRadius: Float,
    flipVertically: Boolean
) {
    // For example, value 5 with a multiplier of 1000 against a maximum of 10000 gives 0.5. The
    // result is clamped to 0..1, and a maximum of zero or less gives a flat line.
    val ratio = if (maxPossibleValue > 0f) (value * getUnitMultiplier(unitType) / maxPossibleValue).coerceIn(0f, 1f) else 0f
    val level by animateFloatAsState(targetValue = ratio, animationSpec = tween(animationDuration), label = "waveLevel")
    val phase by rememberInfiniteTransition(label = "wave").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing)),
        label = "wavePhase"
    )
    Canvas(modifier = modifier.fillMaxWidth()) {
        // One and a half wavelengths fit across the width.
        val wavelength = size.width / 1.5f
        // At ratio 1 and scale 1 the amplitude reaches half the height. Flipping negates it, which
        // mirrors the wave about the centre line.
        val amplitude = size.height / 2 * level * amplitudeScale * (if (flipVertically) -1 else 1)
        val centerY = size.height / 2
        val line = Path()
        var x = 0f
        while (x <= size.width) {
            // Subtracting phase moves the crests toward larger x, by one wavelength per cycle of
            // phase from 0 to 1.
            val y = centerY + amplitude * sin(2 * PI * ((x + yOffset) / wavelength - phase)).toFloat()
            if (x == 0f) line.moveTo(x, y) else line.lineTo(x, y)
            // Points are 4 px apart, so the last one can fall up to 4 px short of the right edge;
            // the fill still closes at the full width.
            x += 4f
        }
        val fill = Path().apply {
            addPath(line)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(fill, color = lineColor)
        drawPath(line, color = glowColor, style = Stroke(width = lineThickness + glowRadius * 2))
        drawPath(line, color = strokeColor, style = Stroke(width = lineThickness))
    }
}
