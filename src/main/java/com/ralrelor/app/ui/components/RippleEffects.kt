/*
 * Two looping Canvas animations for the connect button's states: one spreads fading rings, the
 * other pulses two soft circles. Each owns an infinite transition, so it animates only while it is
 * composed.
 */
package com.ralrelor.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Three rings that keep growing outwards and fading, while connecting.
 */
@Composable
fun ConnectingRippleEffect(modifier: Modifier = Modifier) {
    val progress by rememberInfiniteTransition(label = "connecting").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing)),
        label = "connectingProgress"
    )
    Canvas(modifier = modifier) {
        // The rings are a third of a cycle apart and wrap with % 1. At progress 0.8 they sit at
        // 0.8, 0.13 and 0.47, so one ring is always starting while another fades out.
        repeat(3) { i ->
            val p = (progress + i / 3f) % 1f
            // Alpha falls as the radius grows: 0.5 at the centre, 0 at full size, which is half
            // the smaller side.
            drawCircle(color = Color(0xFFF9A825).copy(alpha = 0.5f * (1f - p)), radius = size.minDimension / 2 * p)
        }
    }
}

/**
 * A steady green glow that breathes slowly, while connected.
 */
@Composable
fun ConnectedRippleEffect(modifier: Modifier = Modifier) {
    // The reverse repeat swings the scale from 0.8 to 1 and back, taking 1.5 s each way.
    val scale by rememberInfiniteTransition(label = "connected").animateFloat(
        initialValue = 0.8f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "connectedScale"
    )
    Canvas(modifier = modifier) {
        // Both circles share the scale; the inner radius is two-thirds of the outer and the inner
        // circle is slightly more opaque.
        drawCircle(color = Color(0xFF2E7D32).copy(alpha = 0.15f), radius = size.minDimension / 2 * scale)
        drawCircle(color = Color(0xFF2E7D32).copy(alpha = 0.25f), radius = size.minDimension / 3 * scale)
    }
}
