/*
 * Draws the app's main VPN screen from the state flows of MainScreenViewModel and sends user
 * actions back to it as method calls. Connecting first goes through Android's VPN consent, and a
 * notification permission request runs once on API 33 and later. Download and upload speeds feed
 * two wave graphs that share one growing maximum, scaled to a common unit by getUnitMultiplier.
 * Layers drawn later in the root Box sit above earlier ones: the main column, then the server
 * list, then the bottom message, then the menu overlay. Dialogs and menu items either call
 * view-model methods or navigate by route name through navController.
 */
package com.ralrelor.app.ui.screens.main

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import com.google.android.play.core.review.ReviewManagerFactory
import com.ralrelor.app.R
import com.ralrelor.app.ui.components.AdBanner
import com.ralrelor.app.ui.components.AdvancedWave
import com.ralrelor.app.ui.components.AnimatedSpeedCrossfade
import com.ralrelor.app.ui.components.ConnectButton
import com.ralrelor.app.ui.components.ConnectedRippleEffect
import com.ralrelor.app.ui.components.ConnectingRippleEffect
import com.ralrelor.app.ui.components.CustomDialog
import com.ralrelor.app.ui.components.MainScreenMenu
import com.ralrelor.app.ui.components.NoInternetDialog
import com.ralrelor.app.ui.components.ServerBox
import com.ralrelor.app.ui.components.ServerList
import com.ralrelor.app.ui.components.SpeedBox
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.line1_color
import com.ralrelor.app.ui.theme.line1_shadow
import com.ralrelor.app.ui.theme.line2_color
import com.ralrelor.app.ui.theme.line2_shadow
import com.ralrelor.app.ui.theme.menuOverlayDark
import com.ralrelor.app.ui.theme.serverListBackgroundDark
import com.ralrelor.app.ui.theme.serverListBackgroundLight
import timber.log.Timber

/**
 * Every navigation call goes through a null-safe navController, so with the default null argument,
 * routes, Rate Us and Share do nothing.
 */
@Composable
fun MainScreen(
    navController: NavController? = null,
    viewModel: MainScreenViewModel
) {
    val sansSerif = FontFamily.SansSerif
    var showFreeChargeDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Both casts give null, not an exception, when the composition context is not that kind of
    // Activity.
    val activity = context as? Activity
    val fragmentActivity = context as? FragmentActivity

    // Shared with the root Box's clickable, which has no indication, so tapping the background to
    // collapse the server list shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // Holds the bottom-left corner of the menu button in root pixels. onGloballyPositioned writes
    // it and MainScreenMenu reads it as the menu's offset.
    val menuButtonPosition = remember { mutableStateOf(IntOffset.Zero) }

    // Each collectAsState below subscribes to a view-model flow and recomposes this screen when
    // that flow emits.
    val showMenu by viewModel.showMenu.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val downloadSpeed by viewModel.downloadSpeed.collectAsState()
    val uploadSpeed by viewModel.uploadSpeed.collectAsState()
    val downloadSpeedSuffix by viewModel.downloadSuffix.collectAsState()
    val uploadSpeedSuffix by viewModel.uploadSuffix.collectAsState()
    val isServerExpanded by viewModel.isServerExpanded.collectAsState()


    val showSubscriptionDialog by viewModel.showSubscriptionDialog.collectAsState()
    val subscriptionDialogTitle by viewModel.subscriptionDialogTitle.collectAsState()
    val subscriptionDialogMessage by viewModel.subscriptionDialogMessage.collectAsState()
    val bottomMessage by viewModel.bottomMessage.collectAsState()
    val showBottomMessage by viewModel.showBottomMessage.collectAsState()
    val advertisements by viewModel.advertisements.collectAsState()
    val hasNewTicketResponses by viewModel.hasNewTicketResponses.collectAsState()
    val showProfileErrorDialog by viewModel.showProfileErrorDialog.collectAsState()
    val profileErrorDialogTitle by viewModel.profileErrorDialogTitle.collectAsState()
    val profileErrorDialogMessage by viewModel.profileErrorDialogMessage.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()

    // The largest speed seen so far, in base units, shared by both waves so they are drawn against
    // the same scale. Nothing here lowers it, so it only grows while this composition is alive.
    var maxSharedValue by remember { mutableFloatStateOf(0f) }
    val themeManager = viewModel.themeManager

    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the onMenuItemClick lambda, which compares the clicked item against them.
    val menuSettings = stringResource(R.string.menu_settings)
    val menuProfile = stringResource(R.string.menu_profile)
    val menuTickets = stringResource(R.string.menu_tickets)
    val menuBlockedApps = stringResource(R.string.menu_blocked_apps)
    val menuLogsInfo = stringResource(R.string.menu_logs_info)
    val menuSupport = stringResource(R.string.menu_support)
    val menuRateUs = stringResource(R.string.menu_rate_us)
    val menuShareVpn = stringResource(R.string.menu_share_vpn)
    val shareVpnMessage = stringResource(R.string.share_vpn_message)


    val themeMode by themeManager.themeMode.collectAsState()
    // AUTO follows the system dark setting, read at composition time, so it updates when the
    // system theme changes and this screen recomposes.
    val isDarkMode = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.AUTO -> isSystemInDarkTheme()
    }

    // Keyed on activity, so the view model gets the Activity again if the context changes. A null
    // activity skips the call.
    LaunchedEffect(activity) { activity?.let { viewModel.setActivity(it) } }
    // Keyed on Unit, so it runs once each time MainScreen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.updateData() }

    // Converts both speed strings to base units before comparing them. For example, "1.5" with
    // "MB/s" gives 1.5 × 1048576 = 1572864, and "800" with "KB/s" gives 819200. The new maximum is
    // 1572864 if it beats the stored value. Strings that are not numbers count as 0.
    LaunchedEffect(downloadSpeed, uploadSpeed, downloadSpeedSuffix, uploadSpeedSuffix) {
        val downloadValue = downloadSpeed.toFloatOrNull() ?: 0f
        val uploadValue = uploadSpeed.toFloatOrNull() ?: 0f
        val downloadMultiplier = getUnitMultiplier(downloadSpeedSuffix)
        val uploadMultiplier = getUnitMultiplier(uploadSpeedSuffix)
        val downloadScaledValue = downloadValue * downloadMultiplier
        val uploadScaledValue = uploadValue * uploadMultiplier
        val currentMax = maxOf(downloadScaledValue, uploadScaledValue)
        if (currentMax > maxSharedValue) {
            maxSharedValue = currentMax
        }
    }

    // Receives the result of the system VPN consent screen started from ConnectButton. Only
    // RESULT_OK goes on to toggle the connection; a refusal is just logged.
    val vpnLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.toggleConnectionState()
        } else {
            Timber.d("VPN permission denied by user")
        }
    }

    // Starts false and is set from the permission check on API 33 and later and from the request
    // result. Nothing shown in this function reads it.
    val hasNotificationPermission = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasNotificationPermission.value = isGranted
            Timber.d("\uD83D\uDD14 Notification permission result: ${if (isGranted) "GRANTED" else "DENIED"}")

            if (isGranted) {
                // The !! throws if the platform gives no NotificationManager.
                val notificationManager =
                    ContextCompat.getSystemService(context, NotificationManager::class.java)!!
                // Notification channels exist from API 26 (O). Below that, the builder's channel
                // id is ignored and the notification is posted directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        "RalreLor_channel",
                        "RalreLor Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description = "Notifications from RalreLor"
                    }
                    notificationManager.createNotificationChannel(channel)
                }

                // Uses the same channel id that was just created, so on API 26 and later the
                // notification lands in that channel.
                val notification = NotificationCompat.Builder(context, "RalreLor_channel")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("RalreLor")
                    .setContentText("Notifications Enabled")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build()

                // A fixed notification id means a later grant replaces this notification instead
                // of adding another.
                notificationManager.notify(1001, notification)
                Timber.d("\uD83D\uDD14 Test notification sent")
            }
        }
    )

    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older versions
    // this whole block is skipped and no request is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The check runs once and is remembered. It is not re-read after the launcher returns.
        val isPermissionGranted = remember {
            mutableStateOf(
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            )
        }
        hasNotificationPermission.value = isPermissionGranted.value

        // Runs once on entry, so the system prompt shows at most once per composition. When the
        // permission is already granted, it only logs.
        LaunchedEffect(Unit) {
            if (!isPermissionGranted.value) {
                Timber.d("\uD83D\uDD14 Requesting notification permission...")
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                Timber.d("\uD83D\uDD14 Notification permission already granted, not requesting")
            }
        }
    }


    // The log line prints the advertisements value read by this composition pass, which may be
    // from before the fetch has finished. The banner itself updates through collectAsState.
    LaunchedEffect(Unit) {
        viewModel.fetchAdvertisements()

        Timber.d("\uD83C\uDFA5 UI Received Ads: ${advertisements}")
    }

    // Confirming hides the dialog first and then opens the profile route. Dismissing only hides
    // it.
    if (showSubscriptionDialog) {
        CustomDialog(
            title = subscriptionDialogTitle,
            message = subscriptionDialogMessage,
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.manage_account),
            onConfirm = {
                viewModel.hideSubscriptionDialog()
                // Navigate to profile screen
                navController?.navigate("profile")
            },
            onDismiss = {
                viewModel.hideSubscriptionDialog()
            }
        )
    }

    // This dialog stays up while the view-model flag is true. Retry only asks the view model to
    // fetch again, and closing it is left to that flag.
    if (showProfileErrorDialog) {
        CustomDialog(
            title = profileErrorDialogTitle,
            message = profileErrorDialogMessage,
            textAlign = TextAlign.Center,
            confirmText = "Retry",
            dismissButtonText = "",
            onConfirm = {
                viewModel.retryFetchUserProfile()
            }
        )
    }


    // The background click only collapses an open server list. Taps that a child handles, such as
    // a button, never reach this handler.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    if (isServerExpanded) {
                        viewModel.toggleServerExpansion()
                    }
                }
            )
    ) {
        // Row heights are weights of the column's height. With ads shown and the free-charge
        // button on, the weights add up to 0.88, so the wave area gets 0.25/0.88, about 28%.
        // Without ads it gets 0.25/0.76, about 33%.
        Column {
            Row(
                modifier = Modifier
                    .weight(0.1f)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Example: a button at root y = 40 px with height 48 px stores y = 88, so the menu
                // opens just below it, lined up with its left edge.
                IconButton(
                    onClick = { viewModel.toggleMenu() },
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        menuButtonPosition.value = IntOffset(
                            coordinates.positionInRoot().x.toInt(),
                            (coordinates.positionInRoot().y + coordinates.size.height).toInt()
                        )
                    }
                ) {
                    Icon(imageVector = Icons.Default.Menu, contentDescription = null)
                }

                // The bell icon appears only while there are new ticket responses, and it opens
                // the same ticket list as the menu.
                if (hasNewTicketResponses) {
                    IconButton(
                        onClick = {
                            navController?.navigate("ticket_list")
                        }
                    ) {
                        Icon(imageVector = Icons.Default.Notifications, contentDescription = null)
                    }
                }
            }


            // Without advertisements, this row and its 0.12 weight are left out, and the other
            // rows share the height.
            if (advertisements.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.12f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AdBanner(
                        ads = advertisements,
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .clip(RoundedCornerShape(10.dp)),
                        onAdClick = { ad ->
                            if (isServerExpanded) {
                                // While the server list is open, tapping the banner only closes
                                // the list, the same as tapping the background.
                                viewModel.toggleServerExpansion()
                            } else {
                                // toUri parses the target URL, and startActivity throws when no
                                // app can handle the view intent. The catch logs the error and
                                // shows a bottom message instead of crashing.
                                try {
                                    val intent = Intent(
                                        Intent.ACTION_VIEW,
                                        ad.targetUrl.toUri()
                                    )
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    Timber.e(e, "Failed to open ad link ${ad.targetUrl}")
                                    viewModel.showMessage("Could not open this link")
                                }
                            }
                        }
                    )
                }
            }
            // Holds the waves, the ripple effects and the connect button stacked in one area.
            // Children listed later draw on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.25f)
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The wave gets the raw number and its unit, while maxPossibleValue is the
                    // scaled maximum from the effect above.
                    val downloadValue = downloadSpeed.toFloatOrNull() ?: 0f
                    AdvancedWave(
                        modifier = Modifier.height(50.dp),
                        value = downloadValue,
                        unitType = downloadSpeedSuffix,
                        maxPossibleValue = maxSharedValue,
                        animationDuration = 800,
                        amplitudeScale = 1.5f,
                        lineColor = line1_color.copy(alpha = 0.4f),
                        glowColor = line1_shadow.copy(alpha = 0.3f),
                        lineThickness = 3f,
                        strokeColor = line1_color,
                        glowRadius = 5f,
                        flipVertically = false
                    )

                    // Same settings as the download wave except for its colors and yOffset.
                    val uploadValue = uploadSpeed.toFloatOrNull() ?: 0f
                    AdvancedWave(
                        modifier = Modifier.height(50.dp),
                        value = uploadValue,
                        unitType = uploadSpeedSuffix,
                        maxPossibleValue = maxSharedValue,
                        animationDuration = 800,
                        amplitudeScale = 1.5f,
                        lineColor = line2_color.copy(alpha = 0.4f),
                        glowColor = line2_shadow.copy(alpha = 0.3f),
                        yOffset = 400f,
                        lineThickness = 3f,
                        strokeColor = line2_color,
                        glowRadius = 5f,
                        flipVertically = false
                    )

                    // A strip over the left 20% of the wave area fades from solid background to
                    // transparent. A POSITIVE_INFINITY endX stretches the gradient across the
                    // strip's full width.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(0.2f)
                            .align(Alignment.CenterStart)
                    ) {
                        val backgroundColor = MaterialTheme.colorScheme.background
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(
                                            backgroundColor,
                                            backgroundColor.copy(alpha = 0.9f),
                                            backgroundColor.copy(alpha = 0.8f),
                                            backgroundColor.copy(alpha = 0.5f),
                                            backgroundColor.copy(alpha = 0f)
                                        ),
                                        startX = 0f,
                                        endX = Float.POSITIVE_INFINITY
                                    )
                                )
                        )
                    }
                }

                // The ripple takes the full box scaled by 1.5, so it spreads past the button. The
                // button is a square that fits the box's smaller side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.8f),
                    contentAlignment = Alignment.Center
                ) {
                    // A ripple shows only while CONNECTING or CONNECTED. Every other state shows
                    // the button alone.
                    when (connectionState) {
                        ConnectionState.CONNECTING -> {
                            ConnectingRippleEffect(Modifier
                                .fillMaxSize()
                                .scale(1.5f))
                        }

                        ConnectionState.CONNECTED -> {
                            ConnectedRippleEffect(Modifier
                                .fillMaxSize()
                                .scale(1.5f))
                        }

                        else -> {}
                    }
                    // VpnService.prepare returns null once this app already has VPN consent, and
                    // then the connection toggles at once. Otherwise its intent goes to
                    // vpnLauncher, and the toggle waits for the consent result.
                    ConnectButton(
                        connectionState = connectionState,
                        onClick = {
                            val intent = VpnService.prepare(context)
                            if (intent == null) {
                                viewModel.toggleConnectionState()
                            } else {
                                try {
                                    vpnLauncher.launch(intent)
                                } catch (e: Exception) {
                                    Timber.e(e, "Failed to launch VPN permission request")
                                }
                            }
                        },
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .padding(10.dp),
                        isDarkMode = isDarkMode
                    )
                }
            }

            // Two equal 0.5 weights with a 0.05 spacer give each speed box 0.5/1.05, about 48%, of
            // the row width after its 15 dp side padding.
            Row(
                modifier = Modifier
                    .weight(0.12f)
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                SpeedBox(
                    modifier = Modifier.weight(0.5f),
                    label = stringResource(R.string.download_speed),
                    valueContent = {
                        AnimatedSpeedCrossfade(
                            value = downloadSpeed,
                            unit = downloadSpeedSuffix
                        )
                    },
                    icon = {
                        Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = null)
                    },
                    themeManager = themeManager
                )

                Spacer(modifier = Modifier.weight(0.05f))

                SpeedBox(
                    modifier = Modifier.weight(0.5f),
                    label = stringResource(R.string.upload_speed),
                    valueContent = {
                        AnimatedSpeedCrossfade(
                            value = uploadSpeed,
                            unit = uploadSpeedSuffix
                        )
                    },
                    icon = {
                        Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = null)
                    },
                    themeManager = themeManager
                )
            }


            Row(
                modifier = Modifier
                    .weight(0.05f)
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Collected inside this Column, so a new displayText value recomposes only
                    // this part of the screen.
                    val displayText by viewModel.displayText.collectAsState()
                    Text(
                        text = displayText,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = sansSerif,
                        textAlign = TextAlign.Center
                    )
                }
            }


            // The server row's weight shrinks from 0.16 to 0.12 when this flag is true.
            val showFreeChargeButton by viewModel.showFreeChargeButton.collectAsState()

            Row(
                modifier = Modifier
                    .weight(if (showFreeChargeButton) 0.12f else 0.16f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // ServerBox gets the whole view model. The expanded list below is opened through
                // isServerExpanded, which the view model holds.
                ServerBox(
                    modifier = Modifier.fillMaxWidth(0.7f),
                    viewModel = viewModel
                )
            }

            Row(
                modifier = Modifier
                    .weight(0.12f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
            }

        }

        // The list slides in from its own full height below and fades over 500 ms. Closing mirrors
        // this.
        AnimatedVisibility(
            visible = isServerExpanded,
            enter = slideInVertically(
                initialOffsetY = { it }
            ) + fadeIn(animationSpec = tween(500)),
            exit = slideOutVertically(
                targetOffsetY = { it }
            ) + fadeOut(animationSpec = tween(500))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(15.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The panel takes 95% of the width and 75% of the padded height, and sits at the
                // bottom because the column uses Arrangement.Bottom.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.95f)
                        .fillMaxHeight(0.75f)
                        .background(
                            if (isDarkMode) serverListBackgroundDark else serverListBackgroundLight,
                            RoundedCornerShape(15.dp)
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    ServerList(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(15.dp),
                        viewModel = viewModel
                    )
                }
            }
        }

        // The message is kept inside the middle three fifths of the screen. On a 360 dp wide
        // screen, that is 72 dp of padding on each side, leaving 216 dp for the message.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (screenWidth / 5)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Shows and hides with showBottomMessage from the view model, sliding half its height
            // and fading over 300 ms. Sitting 20 dp above the bottom edge keeps it clear of the
            // edge.
            AnimatedVisibility(
                visible = showBottomMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-20).dp),
                enter = fadeIn(animationSpec = tween(300)) +
                        slideInVertically(
                            initialOffsetY = { it / 2 }
                        ),
                exit = fadeOut(animationSpec = tween(300)) +
                        slideOutVertically(
                            targetOffsetY = { it / 2 }
                        )
            ) {
                Box(
                    modifier = Modifier
                        .background(
                            color = Color.Black.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = bottomMessage,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // The menu is the last child of the root Box, so its full-screen scrim draws above the
        // server list and the bottom message. Tapping the scrim closes the menu.
        if (showMenu) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(menuOverlayDark)
                    .clickable { viewModel.toggleMenu() },
                contentAlignment = Alignment.TopStart
            ) {
                // Each item click closes the menu first, and then matches the item's text against
                // the resolved strings. If two of those strings are equal, the first matching
                // branch wins. Unmatched text only closes the menu.
                MainScreenMenu(
                    onDismissRequest = { viewModel.toggleMenu() },
                    menuOffset = menuButtonPosition.value,
                    onMenuItemClick = { item ->
                        viewModel.toggleMenu()
                        when (item) {
                            // Settings, profile, ticket list and info are route names that the
                            // navigation graph must define. A route it does not define makes
                            // navigate throw.
                            menuSettings -> navController?.navigate("settings")
                            menuProfile -> navController?.navigate("profile")
                            menuTickets -> navController?.navigate("ticket_list")
                            // This entry does not navigate. It only shows a bottom message.
                            menuBlockedApps -> viewModel.showMessage("\uD83D\uDE80 Coming Soon!")
                            menuLogsInfo -> navController?.navigate("info")
                            // Support and Tickets both open the same ticket list route.
                            menuSupport -> navController?.navigate("ticket_list")
                            menuRateUs -> {
                                // The review flow needs navController.context to be an
                                // Activity. The cast below throws if it is not.
                                val mContext = navController?.context ?: return@MainScreenMenu
                                // requestReviewFlow works asynchronously, and its result arrives
                                // in the listener below. When the task fails, nothing is shown.
                                val reviewManager = ReviewManagerFactory.create(mContext)
                                val request = reviewManager.requestReviewFlow()
                                request.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val reviewInfo = task.result
                                        // This listener does nothing, so the app goes on the same
                                        // way whether the review flow shows or not.
                                        val flow =
                                            reviewManager.launchReviewFlow(
                                                mContext as Activity,
                                                reviewInfo
                                            )
                                        flow.addOnCompleteListener {}
                                    }
                                }
                            }
                            menuShareVpn -> {
                                // The share chooser is started from the NavController's context.
                                // Without navController, nothing is shared.
                                val mContext = navController?.context ?: return@MainScreenMenu
                                // An ACTION_SEND intent with type text/plain carries the share
                                // message as EXTRA_TEXT, so any app that accepts plain text can
                                // receive it.
                                val intent = Intent()
                                intent.action = Intent.ACTION_SEND

                                intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    shareVpnMessage
                                )

                                intent.type = "text/plain"
                                // Wrapping the intent in createChooser shows the system picker
                                // with the given title each time, even when a default handler
                                // exists.
                                mContext.startActivity(Intent.createChooser(intent, "Share VPN via"))
                            }
                        }
                    },
                    themeManager = themeManager,
                    hasNewTicketResponses = hasNewTicketResponses
                )
            }
        }
    }
    // Drawn outside the root Box. It is passed show = true whenever the view model reports being
    // offline.
    NoInternetDialog(show = !isOnline)
    // showFreeChargeDialog is local remembered state. Both buttons clear it, and the confirm
    // button also opens the profile route.
    if (showFreeChargeDialog) {
        CustomDialog(
            title = stringResource(R.string.coming_soon),
            message = stringResource(R.string.free_charge_coming_soon),
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.go_to_profile),
            dismissButtonText = stringResource(R.string.cancel),
            onConfirm = {
                showFreeChargeDialog = false
                navController?.navigate("profile")
            },
            onDismiss = {
                showFreeChargeDialog = false
            }
        )
    }
}

/**
 * Returns the factor that turns a speed in the given unit into base units, using powers of 1024.
 * Matching ignores case, so "mb/s" becomes "MB/S" and gives 1048576. Any other text, including an
 * empty suffix, gives 1.
 */
fun getUnitMultiplier(unit: String): Float {
    return when (unit.uppercase()) {
        "KB/S" -> 1024f
        "MB/S" -> 1024f * 1024f
        "GB/S" -> 1024f * 1024f * 1024f
        else -> 1f
    }
}
