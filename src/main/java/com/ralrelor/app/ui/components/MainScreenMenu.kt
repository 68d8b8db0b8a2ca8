/*
 * Renders a fixed eight-entry menu as a panel offset from where its parent places it, each row
 * built by MenuItem. Labels come from string resources, and the click callback receives the same
 * label. The caller must therefore compare against those resources in the current language. Panel
 * colours follow the theme manager's mode, and back presses go to the dismiss callback while the
 * menu is composed.
 */
package com.ralrelor.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrelor.app.R
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode

/**
 * The main menu, opened below the menu button at [menuOffset]. A tapped item is reported by its
 * label; Tickets carries a dot while a ticket has a new response. Back closes the menu.
 */
@Composable
fun MainScreenMenu(
    onDismissRequest: () -> Unit,
    menuOffset: IntOffset,
    onMenuItemClick: (String) -> Unit,
    themeManager: ThemeManager,
    hasNewTicketResponses: Boolean
) {
    // The handler stays enabled as long as the menu is shown, so back closes the menu instead of
    // navigating.
    BackHandler(onBack = onDismissRequest)
    val themeMode by themeManager.themeMode.collectAsState()
    // Only an explicit DARK mode selects the dark colours; AUTO gets the light panel whatever the
    // system setting.
    val isDark = themeMode == ThemeMode.DARK
    val items = listOf(
        stringResource(R.string.menu_settings) to Icons.Default.Settings,
        stringResource(R.string.menu_profile) to Icons.Default.Person,
        stringResource(R.string.menu_tickets) to Icons.AutoMirrored.Filled.List,
        stringResource(R.string.menu_blocked_apps) to Icons.Default.Lock,
        stringResource(R.string.menu_logs_info) to Icons.Default.Info,
        stringResource(R.string.menu_support) to Icons.Default.Email,
        stringResource(R.string.menu_rate_us) to Icons.Default.Star,
        stringResource(R.string.menu_share_vpn) to Icons.Default.Share,
    )
    // The tickets label is found by position, so Tickets must stay third in the list, or the
    // new-response dot moves to another row. Matching by label also assumes no two items share a
    // translation.
    val ticketsLabel = items[2].first
    // The IntOffset is in pixels and moves only where the panel is drawn and touched, not the
    // space it takes in its parent.
    Column(
        modifier = Modifier
            .offset { menuOffset }
            .width(220.dp)
            .background(if (isDark) Color(0xFF263238) else Color.White, RoundedCornerShape(12.dp))
            .padding(vertical = 8.dp)
    ) {
        // Each row reports its own label on click; only the tickets row shows the dot, and only
        // when new responses exist.
        items.forEach { (label, icon) ->
            MenuItem(label, icon, isDark, showDot = hasNewTicketResponses && label == ticketsLabel) { onMenuItemClick(label) }
        }
    }
}

/**
 * One menu row: an icon with an optional red dot, followed by the label.
 */
@Composable
private fun MenuItem(label: String, icon: ImageVector, isDark: Boolean, showDot: Boolean, onClick: () -> Unit) {
    val textColor = if (isDark) Color.White else Color(0xFF212121)
    // clickable comes before padding, so the touch area includes the padding around the icon and
    // text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            Icon(imageVector = icon, contentDescription = null, tint = textColor)
            if (showDot) {
                // The dot sits at the icon's top-end corner inside the same box, overlapping the
                // icon instead of adding width.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .align(Alignment.TopEnd)
                        .background(Color.Red, CircleShape)
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = label, color = textColor)
    }
}
