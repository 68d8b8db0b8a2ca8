/*
 * Shows a pill-shaped, tappable summary of the current server choice, reading the selected server,
 * theme mode and protocol from MainScreenViewModel as Compose state so the box recomposes whenever
 * any of them changes. The selection is turned into a title, a subtitle and a drawable resource,
 * with one case for a single server, one for a whole country and a fallback for anything else.
 * Tapping anywhere on the box calls toggleServerExpansion on the same view model. The contents are
 * forced into right-to-left order, so the arrow button sits on the right and the flag on the left.
 */
package com.ralrelor.app.ui.components

import android.content.res.Configuration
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelor.app.R
import com.ralrelor.app.data.models.SelectedServer
import com.ralrelor.app.ui.screens.main.MainScreenViewModel
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.serverBoxBackgroundDark
import com.ralrelor.app.ui.theme.serverBoxBackgroundLight
import com.ralrelor.app.ui.theme.serverBoxButtonDark
import com.ralrelor.app.ui.theme.serverBoxButtonLight
import com.ralrelor.app.ui.theme.serverBoxIconBackgroundDark
import com.ralrelor.app.ui.theme.serverBoxIconBackgroundLight
import com.ralrelor.app.ui.theme.serverBoxSecondaryTextDark
import com.ralrelor.app.ui.theme.serverBoxSecondaryTextLight
import com.ralrelor.app.ui.theme.serverBoxTextDark
import com.ralrelor.app.ui.theme.serverBoxTextLight
import com.ralrelor.app.ui.theme.white

/**
 * Displays the currently selected server or the default "Best Server" option.
 * The layout is always laid out right-to-left.
 *
 * @param modifier The modifier to be applied to the main Box.
 * @param viewModel The ViewModel providing the necessary state data.
 */
@Composable
fun ServerBox(
    modifier: Modifier = Modifier,
    viewModel: MainScreenViewModel
) {
    // Collect selected server, theme preference and current protocol
    val selectedServer by viewModel.selectedServer.collectAsState()
    val themeMode by viewModel.themeManager.themeMode.collectAsState()
    val currentProtocol by viewModel.currentProtocol.collectAsState()

    // Only ThemeMode.DARK selects the dark palette; every other theme mode falls through to the
    // light colours, and the system night setting is not read here.
    val isDarkTheme = themeMode == ThemeMode.DARK

    // Responsive font sizes based on screen width
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Widths are in dp and checked from the smallest bound up, so exactly 360 lands in the second
    // band; for example a 400dp screen gets 15.sp here, 12.sp for the subtitle and a 70.dp box.
    val primaryFontSize = when {
        screenWidthDp < 360 -> 13.sp // Extra small screens
        screenWidthDp < 480 -> 15.sp // Small screens
        else -> 16.sp                // Normal screens
    }

    // Uses the same two thresholds as the primary size, so both text lines always step up or down
    // together.
    val secondaryFontSize = when {
        screenWidthDp < 360 -> 10.sp // Extra small screens
        screenWidthDp < 480 -> 12.sp // Small screens
        else -> 13.sp                // Normal screens
    }

    // Every branch must yield a Triple of title, subtitle and drawable resource id, which is
    // destructured here and used by the texts and the flag icon below.
    val (displayLocation, displayName, flagIcon) = when (selectedServer) {
        is SelectedServer.ServerItem -> {
            // The explicit cast is needed because selectedServer is a delegated property, which
            // Kotlin will not smart-cast after the is check.
            val server = (selectedServer as SelectedServer.ServerItem).server
            // Capitalises the first character of each space-separated word and leaves the rest
            // unchanged, so "new york" becomes "New York"; doubled spaces yield empty words that
            // stay empty, so the original spacing is kept.
            val formattedLocation = server.location.split(" ").joinToString(" ") {
                it.replaceFirstChar { char -> char.uppercase() }
            }
            val formattedName = server.name.split(" ").joinToString(" ") {
                it.replaceFirstChar { char -> char.uppercase() }
            }
            // The result is passed to painterResource further down, so it has to be a drawable
            // resource id.
            val flagIcon = getCountryFlagDrawable(server.locationCode)
            Triple(formattedLocation, formattedName, flagIcon)
        }
        is SelectedServer.CountryItem -> {
            val country = (selectedServer as SelectedServer.CountryItem).country
            val countryCode = (selectedServer as SelectedServer.CountryItem).countryCode
            val formattedCountry = country.split(" ").joinToString(" ") {
                it.replaceFirstChar { char -> char.uppercase() }
            }
            // Repeats the same word capitalisation inline, so a country of "united kingdom" gives
            // the title "United Kingdom" and the subtitle "Best Server in United Kingdom".
            val bestServerText = "Best Server in ${country.split(" ").joinToString(" ") {
                it.replaceFirstChar { char -> char.uppercase() }
            }}"
            val flagIcon = getCountryFlagDrawable(countryCode)
            Triple(formattedCountry, bestServerText, flagIcon)
        }
        else -> {
            // Default fallback
            val bestServerText = if (currentProtocol == "OpenVPN") {
                stringResource(R.string.best_server_openvpn)
            } else {
                stringResource(R.string.best_server_v2ray)
            }
            val fastestServerText = stringResource(R.string.smart_selection)
            // With no server or country chosen, a lightning drawable takes the place of a flag.
            Triple(bestServerText, fastestServerText, R.drawable.icons8_lightning_100)
        }
    }

    // Follows the same width bands as the font sizes so the fixed height stays in step with the
    // text.
    val boxHeight = when {
        screenWidthDp < 360 -> 60.dp // Extra small screens
        screenWidthDp < 480 -> 70.dp // Small screens
        else -> 75.dp               // Normal screens
    }

    // Force RTL layout regardless of language
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // fillMaxWidth(0.7f) takes 70% of the available width, and because clickable comes before
        // padding, the whole rounded background, including its inner padding, responds to taps.
        Box(
            modifier = modifier
                .fillMaxWidth(0.7f)
                .height(boxHeight)
                .background(
                    color = if (isDarkTheme) serverBoxBackgroundDark else serverBoxBackgroundLight,
                    shape = RoundedCornerShape(30.dp)
                )
                .clickable { viewModel.toggleServerExpansion() }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // Under the RTL direction set above, Arrangement.Start packs children from the right
            // edge: arrow button, spacer, text column, spacer, then flag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(
                            color = if (isDarkTheme) serverBoxButtonDark else serverBoxButtonLight,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The arrow tint stays white in both themes; only the circle behind it changes
                    // colour.
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowUp,
                        contentDescription = "Open Server Icon",
                        tint = white
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the column whatever width remains after the two 50dp circles
                // and the spacers; in RTL, Alignment.End places the lines toward the left, next to
                // the flag.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .wrapContentWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                ) {
                    // Each text is held to one line with an ellipsis, so a long name is cut
                    // instead of pushing past the fixed box height.
                    Text(
                        text = displayLocation,
                        color = if (isDarkTheme) serverBoxTextDark else serverBoxTextLight,
                        fontSize = primaryFontSize,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        text = displayName,
                        color = if (isDarkTheme) serverBoxSecondaryTextDark else serverBoxSecondaryTextLight,
                        fontSize = secondaryFontSize,
                        fontWeight = FontWeight.Light,
                        fontFamily = FontFamily.SansSerif,
                        textAlign = TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(15.dp))

                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(
                            color = if (isDarkTheme) serverBoxIconBackgroundDark else serverBoxIconBackgroundLight,
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(flagIcon),
                        contentDescription = "$displayLocation Flag",
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}
