/*
 * Builds the speed tiles. SpeedBox draws a rounded card with an icon and label row above whatever
 * value content the caller passes. AnimatedSpeedCrossfade is one such content: it shows a number
 * beside its unit. The card tint follows the theme manager's mode, while the text colours come
 * from the Material colour scheme.
 */
package com.ralrelor.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode

/**
 * A labelled box for one speed reading; [valueContent] draws the value.
 */
@Composable
fun SpeedBox(
    modifier: Modifier = Modifier,
    label: String,
    valueContent: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    themeManager: ThemeManager
) {
    val themeMode by themeManager.themeMode.collectAsState()
    // A translucent white on dark and a translucent black otherwise give a faint tint over
    // whatever lies behind the card. AUTO takes the black tint here.
    val background = if (themeMode == ThemeMode.DARK) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.05f)
    Column(
        modifier = modifier
            .background(background, RoundedCornerShape(15.dp))
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(modifier = Modifier.width(4.dp))
            Text(text = label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground)
        }
        // The value slot sits below the label row, centred by the column's horizontal alignment.
        valueContent()
    }
}

/**
 * The value cross-fades when it changes; the unit stays beside it.
 */
@Composable
fun AnimatedSpeedCrossfade(value: String, unit: String) {
    // Bottom alignment lines up the small unit text with the bottom of the larger value.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
        // Crossfade keys on the string, so only changed text, for example "1.2" becoming "1.3",
        // starts a fade. The same value recomposed does not fade.
        Crossfade(targetState = value, label = "speed") { speed ->
            Text(text = speed, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        }
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = unit, fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground)
    }
}
