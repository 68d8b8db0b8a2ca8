/*
 * A clickable circle whose colour and label are chosen from the connection state. The colour is
 * animated whenever the state changes.
 */
package com.ralrelor.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelor.app.ui.screens.main.ConnectionState

/**
 * The round connect button: grey "Connect" when disconnected, amber "Connecting" while
 * connecting, green "Connected" when connected.
 */
@Composable
fun ConnectButton(
    connectionState: ConnectionState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isDarkMode: Boolean
) {
    // Only the disconnected colour depends on dark mode; the connecting and connected colours are
    // the same in both themes.
    val (targetColor, label) = when (connectionState) {
        ConnectionState.DISCONNECTED -> (if (isDarkMode) Color(0xFF455A64) else Color(0xFF90A4AE)) to "Connect"
        ConnectionState.CONNECTING -> Color(0xFFF9A825) to "Connecting"
        ConnectionState.CONNECTED -> Color(0xFF2E7D32) to "Connected"
    }
    // The colour fades toward each new target instead of switching, so a quick run of state
    // changes shows in-between colours.
    val color by animateColorAsState(targetValue = targetColor, label = "connectButtonColor")
    // No clip is applied, so the touch area and ripple cover the full rectangular bounds, not only
    // the drawn circle.
    Box(
        modifier = modifier
            .background(color, CircleShape)
            .border(4.dp, Color.White.copy(alpha = 0.6f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label is fixed English text; it does not come from string resources.
        Text(text = label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
