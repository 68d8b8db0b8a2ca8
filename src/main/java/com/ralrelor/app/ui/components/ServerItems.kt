/*
 * Draws the rows of the server picker. ServerItem and CountryItem turn a server, or a country with
 * its server count, into a title, subtitle, flag and selection flags, and both hand these to the
 * private ListRow, which draws the common layout. ListRow reads the theme mode from the view
 * model's theme manager, so its colours follow that flow. Taps go to the caller's callbacks,
 * except on locked premium servers, where a tap only posts a message through the view model.
 */
package com.ralrelor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelor.app.R
import com.ralrelor.app.data.models.Server
import com.ralrelor.app.ui.screens.main.MainScreenViewModel
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.listItemCheckDark
import com.ralrelor.app.ui.theme.listItemCheckLight
import com.ralrelor.app.ui.theme.listItemSelectedBackgroundDark
import com.ralrelor.app.ui.theme.listItemSelectedBackgroundLight
import com.ralrelor.app.ui.theme.listItemSubtextDark
import com.ralrelor.app.ui.theme.listItemSubtextLight
import com.ralrelor.app.ui.theme.listItemTextDark
import com.ralrelor.app.ui.theme.listItemTextLight

/**
 * One server row. A premium server is marked, and without an active subscription it is dimmed
 * and a tap only says why it cannot be chosen.
 */
@Composable
fun ServerItem(
    server: Server,
    selectedServer: Server?,
    onSelect: () -> Unit,
    isSubscribed: Boolean,
    viewModel: MainScreenViewModel,
) {
    // A server is locked only when it is premium and the user is unsubscribed, so a subscribed
    // user gets a premium server just like a free one.
    val locked = server.isPremium && !isSubscribed
    // Any protocols value equal to "openvpn", ignoring case, is labelled OpenVPN, and every other
    // value is labelled V2Ray. Selection compares ids, so another Server object with the same id
    // still counts as selected, and a null selection marks nothing.
    ListRow(
        flag = getCountryFlagDrawable(server.locationCode),
        title = server.name,
        subtitle = "${server.location} · ${if (server.protocols.equals("openvpn", true)) "OpenVPN" else "V2Ray"}",
        selected = selectedServer?.id == server.id,
        premium = server.isPremium,
        modifier = if (locked) Modifier.alpha(0.5f) else Modifier,
        viewModel = viewModel,
        onClick = { if (locked) viewModel.showMessage("Premium servers need an active subscription.") else onSelect() }
    )
}

/**
 * One country row with its number of servers.
 */
@Composable
fun CountryItem(
    countryName: String,
    countryCode: String,
    serverCount: Int,
    selectedCountry: String,
    onSelectCountry: () -> Unit,
    viewModel: MainScreenViewModel,
) {
    // Selection matches on the country name, not the code. Only a count of exactly 1 is singular,
    // so 0 reads "0 servers".
    ListRow(
        flag = getCountryFlagDrawable(countryCode),
        title = countryName,
        subtitle = if (serverCount == 1) "1 server" else "$serverCount servers",
        selected = selectedCountry == countryName,
        premium = false,
        viewModel = viewModel,
        onClick = onSelectCountry
    )
}

/**
 * The caller's modifier comes first in the chain, so the dimming alpha also covers the background,
 * the click area and the padding.
 */
@Composable
private fun ListRow(
    flag: Int,
    title: String,
    subtitle: String,
    selected: Boolean,
    premium: Boolean,
    viewModel: MainScreenViewModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val themeMode by viewModel.themeManager.themeMode.collectAsState()
    // Only DARK picks the dark palette, so AUTO gets the light colours here.
    val isDark = themeMode == ThemeMode.DARK
    // Unselected rows are transparent, so the rounded shape shows only when a row is selected.
    // Because clickable sits before padding, the padded area takes taps too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = if (!selected) Color.Transparent else if (isDark) listItemSelectedBackgroundDark else listItemSelectedBackgroundLight,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Unspecified tint keeps the flag drawable's own colours.
        Icon(painter = painterResource(flag), contentDescription = "$title Flag", tint = Color.Unspecified, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        // The weighted text column takes the leftover width, which pushes the badge and the check
        // mark to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = if (isDark) listItemTextDark else listItemTextLight, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text = subtitle, color = if (isDark) listItemSubtextDark else listItemSubtextLight, fontSize = 12.sp)
        }
        if (premium) {
            Icon(painter = painterResource(R.drawable.premium_icon), contentDescription = "Premium", tint = Color.Unspecified, modifier = Modifier.size(20.dp))
        }
        if (selected) {
            // The gap is added only together with the check mark.
            Spacer(modifier = Modifier.width(8.dp))
            Icon(imageVector = Icons.Default.Check, contentDescription = "Selected", tint = if (isDark) listItemCheckDark else listItemCheckLight, modifier = Modifier.size(18.dp))
        }
    }
}
