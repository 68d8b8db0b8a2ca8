/*
 * Renders the server picker panel: a header with a per-server/per-country switch and a refresh
 * button, a scrollable list, and a round down-arrow badge. The view model's flows are collected as
 * Compose state, so every emission recomposes the panel with the current selection, theme and
 * protocol. Each tap calls back into MainScreenViewModel: selectBestServer, selectServer or
 * selectCountry, then toggleServerExpansion. The UI never changes its own selection; it waits for
 * the flows to emit the new value. BestServerItem is the reusable row for the two
 * automatic-selection entries and marks itself with a tinted background and a check icon when
 * selected.
 */
package com.ralrelor.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrelor.app.R
import com.ralrelor.app.data.models.SelectedServer
import com.ralrelor.app.data.models.ServerListItem
import com.ralrelor.app.ui.screens.main.MainScreenViewModel
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.listItemCheckDark
import com.ralrelor.app.ui.theme.listItemCheckLight
import com.ralrelor.app.ui.theme.listItemIconDark
import com.ralrelor.app.ui.theme.listItemIconLight
import com.ralrelor.app.ui.theme.listItemSelectedBackgroundDark
import com.ralrelor.app.ui.theme.listItemSelectedBackgroundLight
import com.ralrelor.app.ui.theme.listItemSubtextDark
import com.ralrelor.app.ui.theme.listItemSubtextLight
import com.ralrelor.app.ui.theme.listItemTextDark
import com.ralrelor.app.ui.theme.listItemTextLight
import com.ralrelor.app.ui.theme.serverListBackgroundDark
import com.ralrelor.app.ui.theme.serverListBackgroundLight
import com.ralrelor.app.ui.theme.serverListIconDark
import com.ralrelor.app.ui.theme.serverListIconLight
import com.ralrelor.app.ui.theme.serverListSwitchDark
import com.ralrelor.app.ui.theme.serverListSwitchLight
import com.ralrelor.app.ui.theme.serverListTextDark
import com.ralrelor.app.ui.theme.serverListTextLight
import com.ralrelor.app.ui.theme.white

@Composable
fun ServerList(modifier: Modifier,viewModel: MainScreenViewModel) {
    // The mode is a plain string, and only the exact text "Country Split" counts as country mode.
    // The initial value "Server Split" applies until the flow first emits, so the switch starts
    // unchecked.
    val serverDisplayMode = viewModel.serverDisplayMode.collectAsState(initial = "Server Split").value
    val isCountrySplit = serverDisplayMode == "Country Split"
    
    val selectedServerType = viewModel.selectedServer.collectAsState().value
    // selectedServer is null whenever the selection is a country or a best-server choice, so no
    // ServerItem row can match it in those cases.
    val selectedServer = when (val type = selectedServerType) {
        is SelectedServer.ServerItem -> type.server
        else -> null
    }
    // This falls back to an empty string whenever the current selection is not a CountryItem.
    val selectedCountry = when (val type = selectedServerType) {
        is SelectedServer.CountryItem -> type.country
        else -> ""
    }
    val themeMode = viewModel.themeManager.themeMode.collectAsState().value
    // Only ThemeMode.DARK selects the dark colours; any other mode value gets the light palette
    // everywhere below.
    val isDarkMode = themeMode == ThemeMode.DARK
    val currentProtocol = viewModel.currentProtocol.collectAsState().value

    // rotation is a float state that stores the current angle of rotation, animatedRotation is the animated value of the rotation
    val rotation = remember { mutableFloatStateOf(0f) }
    // The target only ever grows by 360 per tap, so each tap produces a new target and the icon
    // spins one full turn over 1500 ms. For example, two quick taps give a target of 720, and the
    // animation carries on from its current angle to 720.
    val animatedRotation by animateFloatAsState(
        targetValue = rotation.floatValue,
        animationSpec = tween(durationMillis = 1500),
        label = "",
    )

    // This outer column uses a fresh Modifier; the caller's modifier is applied to the scrolling
    // column instead. Padding comes before background, so the background fills only the area
    // inside the 15 dp padding.
    Column (modifier = Modifier
        .padding(15.dp)
        .background(
            color = if (isDarkMode) serverListBackgroundDark else serverListBackgroundLight
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        Row(modifier=Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment= Alignment.CenterVertically)
        {
            // Weight 1f lets the title take all the width the controls do not use, which pushes
            // the switch group and refresh button to the right edge.
            Text(modifier = Modifier.weight(1f),
                text = stringResource(R.string.select_server),
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                color = if (isDarkMode) serverListTextDark else serverListTextLight)

            Row(modifier = Modifier.wrapContentWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(R.drawable.icons8_server_96),
                    contentDescription = "Server Button",
                    modifier = Modifier.size(12.dp),
                    tint = if (isDarkMode) serverListIconDark else serverListIconLight
                )
                // The switch is driven only by the collected mode. A toggle writes the string
                // through the view model, and the thumb moves once the flow emits it back. Both
                // tracks are transparent, so the thumb and border colours carry the checked state.
                Switch(checked = isCountrySplit,
                    onCheckedChange = {viewModel.setServerDisplayMode(if (it) "Country Split" else "Server Split")},
                    modifier = Modifier.scale(0.7f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = if (isDarkMode) serverListSwitchDark else serverListSwitchLight,
                        checkedTrackColor = Color.Transparent,
                        checkedBorderColor = if (isDarkMode) serverListSwitchDark else serverListSwitchLight,
                        uncheckedThumbColor = if (isDarkMode) serverListIconDark else serverListIconLight,
                        uncheckedTrackColor = Color.Transparent,
                        uncheckedBorderColor = if (isDarkMode) serverListIconDark else serverListIconLight
                    ) )
                Icon(painter = painterResource(R.drawable.icons8_earth_96),
                    contentDescription = "Earth Button",
                    modifier = Modifier.size(15.dp),
                    tint = if (isDarkMode) serverListIconDark else serverListIconLight)
            }
            Spacer(modifier = Modifier.width(10.dp))

            // The rotation target is changed before the refresh is requested. The spin therefore
            // always runs for its fixed 1500 ms, whether or not updateServers has finished.
            IconButton(onClick = {
                // When the button is clicked, rotate around z axis(animation)
                // then refresh the server list
                rotation.floatValue += 360f
                viewModel.updateServers()
                                 })
            {
                Icon(
                    painter = painterResource(R.drawable.icons8_refresh_96),
                    contentDescription = "Refresh Button",
                    modifier = Modifier
                        .size(25.dp)
                        .graphicsLayer(
                            // animates the rotation whenever it faces a change
                            rotationZ = animatedRotation
                        ),
                    tint = if (isDarkMode) serverListTextDark else serverListTextLight,
                )
            }
        }

        // This column receives the caller's modifier and scrolls vertically. Every row below is
        // composed eagerly, not lazily.
        Column(modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        )
        {
            val bestServerText = stringResource(R.string.best_server_v2ray)
            // A best-server row is highlighted only when the selection is BestServer and
            // currentProtocol matches that row's protocol string. This keeps at most one of the
            // two rows marked: with protocol "OpenVPN", only the second row shows the check.
            BestServerItem(
                text = bestServerText,
                selected = selectedServerType is SelectedServer.BestServer && currentProtocol == "V2Ray",
                onSelect = {
                    viewModel.selectBestServer("V2Ray")
                viewModel.toggleServerExpansion() },
                isDarkMode = isDarkMode
            )
            Spacer(modifier = Modifier.height(5.dp))
            val bestServerOpenVPNText = stringResource(R.string.best_server_openvpn)
            BestServerItem(
                text = bestServerOpenVPNText,
                selected = selectedServerType is SelectedServer.BestServer && currentProtocol == "OpenVPN",
                onSelect = {
                    viewModel.selectBestServer("OpenVPN")
                    viewModel.toggleServerExpansion() },
                isDarkMode = isDarkMode
            )
            Spacer(modifier = Modifier.height(5.dp))
            // Collected inside the scroll column, so a new list emission recomposes just this
            // column's content. Each entry is either a single server or a country group.
            val orderedList by viewModel.displayedServerList.collectAsState()
            
            orderedList.forEach { item ->
                when (item) {
                    is ServerListItem.ServerItemData -> {
                        // isSubscribed is true only when the user profile, its subscription and
                        // isActive are all present and true; a null profile or subscription yields
                        // false.
                        ServerItem(
                            server = item.server,
                            selectedServer = selectedServer,
                            onSelect = { 
                                viewModel.selectServer(item.server)
                                viewModel.toggleServerExpansion()
                            },
                            isSubscribed = viewModel.userProfile.collectAsState().value?.subscription?.isActive == true,
                            viewModel = viewModel,
                        )
                    }
                    is ServerListItem.CountryItemData -> {
                        // serverCount is simply the size of the group's server list. Selecting a
                        // country passes both its name and code, and the row is matched against
                        // selectedCountry.
                        CountryItem(
                            countryName = item.countryName,
                            countryCode = item.countryCode,
                            serverCount = item.servers.size,
                            selectedCountry = selectedCountry,
                            onSelectCountry = { 
                                viewModel.selectCountry(item.countryName, item.countryCode)
                                viewModel.toggleServerExpansion()
                            },
                            viewModel = viewModel,
                        )
                    }
                }
                // A 5 dp gap follows every entry, including the last one.
                Spacer(modifier = Modifier.height(5.dp))
            }
        }

        // The badge is decorative here: it has no click handler, and its weight gives it a share
        // of the outer column's remaining height.
        Box(modifier = Modifier
            .fillMaxWidth(0.2f)
            .size(50.dp)
            .weight(0.1f)
            .background(
                color = if (isDarkMode) serverListSwitchDark else serverListSwitchLight,
                shape = CircleShape
            ),
            contentAlignment = Alignment.Center,
        ) {
            // turn the arrow to the opposite direction
            Icon(imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = "Open Server Icon",
                modifier = Modifier.rotate(180f),
                tint = white
            )
        }
    }
}

/**
 * This row is reused for both automatic-selection entries. The caller decides whether it is
 * selected and what a tap does; the row itself holds no state.
 */
@Composable
fun BestServerItem(text:String, selected:Boolean, onSelect:()->Unit, isDarkMode: Boolean,
                  modifier: Modifier = Modifier
)
{
    // The order of modifiers matters here. The background comes first so its rounded shape covers
    // the whole row. clickable comes before padding so the touch area and ripple include the
    // padded space.
    Row (
        modifier
            .background(
                color =  if (selected) {
                    // Only a selected row gets a tinted background; an unselected row stays
                    // transparent over the panel colour.
                    if (isDarkMode) listItemSelectedBackgroundDark else listItemSelectedBackgroundLight
                } else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable (onClick=onSelect)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    )
    {
        Icon(painter = painterResource(R.drawable.icons8_lightning_100),
            contentDescription = "Best Server",
            tint = if (isDarkMode) listItemIconDark else listItemIconLight,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))

        // Weight 1f gives the text column the leftover width and pushes the optional check icon to
        // the end of the row.
        Column (
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        )
        {
            Text(
                text = text,
                color = if (isDarkMode) listItemTextDark else listItemTextLight,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )

            // The subtitle is the same string resource for both entries; only the title text is
            // supplied by the caller.
            Text(
                text = stringResource(R.string.automatic_server_selection),
                color = if (isDarkMode) listItemSubtextDark else listItemSubtextLight,
                fontSize = 12.sp
            )
        }

        // No space is reserved when the row is unselected, so the text column widens by the icon's
        // 18 dp.
        if (selected)
        {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Selected",
                tint = if (isDarkMode) listItemCheckDark else listItemCheckLight,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
