/*
 * Renders the profile screen from the ProfileViewModel's state flows. ProfileScreen collects them,
 * picks dark or light colors from the theme mode, and composes the account rows, a subscription
 * section chosen by premium and active status, an optional update button and a logout button. The
 * subscription section shows either AnimatedCircles, whose two CircularProgress rings use
 * DynamicText to fit numbers inside the ring, or a box that leads to purchase or sign-up. Dialog
 * visibility is held either in the view model (logout) or in remembered local state (guest,
 * subscription info, update notes), and navigation goes through route strings on the optional
 * NavController. The non-composable helpers turn traffic sizes, subscription dates and ring
 * numbers into text.
 */
package com.ralrelor.app.ui.screens.profile

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.R
import com.ralrelor.app.data.models.SubscriptionData
import com.ralrelor.app.data.utils.formatRelativeTime
import com.ralrelor.app.ui.components.CustomDialog
import com.ralrelor.app.ui.components.NoInternetDialog
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.profileBackgroundDark
import com.ralrelor.app.ui.theme.profileBackgroundLight
import com.ralrelor.app.ui.theme.profileUpGradientDark
import com.ralrelor.app.ui.theme.profileUpGradientLight
import com.ralrelor.app.ui.theme.profileTextDark
import com.ralrelor.app.ui.theme.profileTextLight
import com.ralrelor.app.ui.theme.profileSecondaryTextDark
import com.ralrelor.app.ui.theme.profileSecondaryTextLight
import com.ralrelor.app.ui.theme.profileIconBackgroundDark
import com.ralrelor.app.ui.theme.profileIconBackgroundLight
import com.ralrelor.app.ui.theme.profileBoxBackgroundDark
import com.ralrelor.app.ui.theme.profileBoxBackgroundLight
import com.ralrelor.app.ui.theme.profileButtonBackgroundDark
import com.ralrelor.app.ui.theme.profileButtonBackgroundLight
import com.ralrelor.app.ui.theme.profileButtonTextDark
import com.ralrelor.app.ui.theme.profileButtonTextLight
import com.ralrelor.app.ui.theme.profileUserInfoRowBackgroundDark
import com.ralrelor.app.ui.theme.profileUserInfoRowBackgroundLight
import com.ralrelor.app.ui.theme.profileUpdateButtonGradientStartDark
import com.ralrelor.app.ui.theme.profileUpdateButtonGradientStartLight
import com.ralrelor.app.ui.theme.profileUpdateButtonGradientEndDark
import com.ralrelor.app.ui.theme.profileUpdateButtonGradientEndLight
import com.ralrelor.app.ui.theme.white
import com.ralrelor.app.ui.theme.green_light
import kotlinx.coroutines.delay
import kotlin.text.toFloatOrNull

/**
 * Each collectAsState below subscribes to a view-model flow, so a change in any of them recomposes
 * this function. navController is nullable, and every navigation call uses ?., so the screen can
 * be composed without navigation. The default view model comes from hiltViewModel for the current
 * ViewModelStoreOwner.
 */
@Composable
fun ProfileScreen(
    navController: NavController? = null,
    profileViewModel: ProfileViewModel = hiltViewModel()
) {
    val isPremiumUser by profileViewModel.isPremiumUser.collectAsState()
    val accountStatus by profileViewModel.accountStatus.collectAsState()
    val remainingTime by profileViewModel.remainingTime.collectAsState()
    val remainingTraffic by profileViewModel.remainingTraffic.collectAsState()
    val isUpdateAvailable by profileViewModel.isUpdateAvailable.collectAsState()
    val logoutDialogVisible by profileViewModel.logoutDialogVisible.collectAsState()
    val logoutSuccess by profileViewModel.logoutSuccess.collectAsState()
    val isOnline by profileViewModel.isOnline.collectAsState()
    val userProfile by profileViewModel.userProfile.collectAsState()
    val subscriptionData by profileViewModel.subscriptionData.collectAsState()
    // Local dialog flag shared by reference: PremiumUpgradeBox sets it to true, and
    // ShowGuestDialog reads it and resets it, so both must receive this same MutableState.
    // remember keeps it across recompositions but not across configuration changes.
    val showGuestDialog = remember { mutableStateOf(false) }
    val currentLogins by profileViewModel.currentLogins.collectAsState()
    val maxLogins by profileViewModel.maxLogins.collectAsState()

    // Theme Manager
    val themeMode by profileViewModel.themeMode.collectAsState()
    // AUTO defers to the system setting at each composition, so a system theme switch recolors the
    // screen. Every color below picks its Dark or Light variant from this one flag.
    val isDarkTheme = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.AUTO -> isSystemInDarkTheme()
    }

    // Keyed on logoutSuccess, so the effect restarts whenever the flag changes, and it navigates
    // only when the value is true. The logout dialog below is what calls
    // profileViewModel.logout(). Popping up to "profile" inclusively removes this screen from the
    // back stack, so Back cannot return to it.
    LaunchedEffect(logoutSuccess) {
        if (logoutSuccess) {
            navController?.navigate("splash_screen") {
                popUpTo("profile") { inclusive = true }
            }
        }
    }
    // Full-screen background color, emitted before the decorative box and the content Column so it
    // is drawn first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (isDarkTheme) profileBackgroundDark else profileBackgroundLight
            )
    )
    // Decorative gradient circle: half the height, shifted up 100 dp and scaled by 1.3 before
    // clipping to a circle, so part of it lies above the top edge. The infinite y end point
    // resolves to the shape's height, so the gradient runs top to bottom from the page background
    // into the accent color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.5f)
            .offset(y = (-100).dp)
            .scale(1.3f)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        if (isDarkTheme) profileBackgroundDark else profileBackgroundLight,
                        if (isDarkTheme) profileUpGradientDark else profileUpGradientLight,
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(0f, Float.POSITIVE_INFINITY)
                )
            )
            .alpha(0.5f)
    )
    // Main content column. The 30 dp padding applies to every child, and its full height lets the
    // weighted Spacer further down push the logout button to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically // Ensures vertical alignment
        ) {
            Text(
                text = stringResource(R.string.profile_title),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                color = if(isDarkTheme) profileTextDark else profileTextLight,
            )
            // Navigates to "main_screen" without popping this screen, so Back returns here.
            IconButton(onClick = { navController?.navigate("main_screen") }) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(if(isDarkTheme) profileIconBackgroundDark else profileIconBackgroundLight),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = "User Icon",
                        modifier = Modifier.size(50.dp),
                        tint = white
                    )
                }
                // Nothing in this block is drawn while userProfile is null, so the avatar shows
                // without a badge or text until a profile arrives. The badge picks one of two
                // drawables by isGuest, and tint Unspecified keeps the drawable's own colors.
                userProfile?.let { profile ->
                    val isGuest = profile.isGuest
                    Icon(
                        painter = painterResource(
                            id = if (isGuest) R.drawable.icons8_free_96 else R.drawable.premium_icon
                        ),
                        contentDescription = "Profile Icon",
                        modifier = Modifier
                            .size(50.dp)
                            .offset(x = 25.dp, y = (-25).dp),
                        tint = Color.Unspecified
                    )
                    // Non-null identifiers are joined one per line. For example, username and
                    // phone set with email null gives two lines. The placeholder text appears only
                    // when all three are null.
                    val infoText = if (profile.username == null && profile.email == null && profile.phoneNumber == null) {
                        "Invalid AuthData"
                    } else {
                        listOfNotNull(profile.username, profile.email, profile.phoneNumber).joinToString("\n")
                    }
                    // The −20 dp offset pulls the text up into the gap left by the badge's upward
                    // offset. Offsets move drawing without changing the layout size.
                    Text(
                        text = infoText,
                        modifier = Modifier.offset(y = (-20).dp),
                        color = if(isDarkTheme) profileTextDark else profileTextLight,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(modifier = Modifier.height(5.dp))
            }
        }
        // The label comes straight from isPremiumUser. The empty icon string means no trailing
        // icon is drawn.
        UserInfoRow(
            title = stringResource(R.string.user_type), // Use string resource
            value = if (isPremiumUser) "Premium User" else "Free User",
            icon = "", isDarkTheme
        )
        Spacer(modifier = Modifier.height(5.dp))
        // Free users see a fixed single-device text. Premium users see the logins_count format
        // filled with currentLogins and then maxLogins, so the resource's placeholders must accept
        // them in that order.
        UserInfoRow(
            title = stringResource(R.string.user_logins),
            value = if (!isPremiumUser) {
                stringResource(R.string.single_device)
            } else {
                stringResource(R.string.logins_count, currentLogins, maxLogins)
            },
            icon = "Check", isDarkTheme
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Three-way choice. Premium with subscriptionData?.isActive == true shows the usage rings.
        // Premium with null data, or isActive null or false, shows the buy box. Non-premium users
        // get PremiumUpgradeBox instead.
        if (isPremiumUser) {
            if (subscriptionData?.isActive == true) {
                AnimatedCircles(
                    remainingTime = remainingTime,
                    remainingTraffic = remainingTraffic,
                    data = subscriptionData,
                    isDarkTheme = isDarkTheme
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if(isDarkTheme) profileBoxBackgroundDark else profileBoxBackgroundLight)
                        .padding(16.dp)
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.subscription_required),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = if(isDarkTheme) profileTextDark else profileTextLight,
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = stringResource(R.string.subscription_message),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            color = if(isDarkTheme) profileTextDark else profileTextLight,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Navigates straight to the "subscription" route, unlike the free-user
                        // box, which first asks the guest to sign up.
                        Button(
                            onClick = { navController?.navigate("subscription") },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if(isDarkTheme) profileButtonBackgroundDark else profileButtonBackgroundLight
                            )
                        ) { Text(
                            text = stringResource(R.string.buy_now),
                            fontSize = 16.sp,

                        )
                            }
                    }
                }
            }
        } else {
            PremiumUpgradeBox(showGuestDialog, isDarkTheme)
        }
        Spacer(modifier = Modifier.height(20.dp))
        // UpdateButton stays in composition only while isUpdateAvailable is true. Leaving cancels
        // its pulse loop and drops its dialog state.
        if (isUpdateAvailable) {
            UpdateButton(viewModel = profileViewModel, isDarkTheme)
        }
        // Takes all vertical space left in the Column, so the logout button sits at the bottom.
        // ShowGuestDialog after it emits nothing while its flag is false.
        Spacer(modifier = Modifier.weight(1f))
        if (isPremiumUser) {
            // Logout is offered to premium users only. The button just opens the confirmation
            // dialog through the view model, and logout itself happens in the dialog's onConfirm
            // below.
            LogoutButton(onClick = { profileViewModel.setLogoutDialogVisible(true) })
        }
        ShowGuestDialog(showGuestDialog, navController)
    }
    // Shown whenever isOnline is false. It is placed outside the Column, so it is not part of the
    // Column's layout.
    NoInternetDialog(show = !isOnline)
    // Confirm calls logout() before hiding the dialog, and navigation waits for logoutSuccess in
    // the effect above rather than happening here. Dismiss only hides the dialog.
    if (logoutDialogVisible) {
        CustomDialog(
            title = stringResource(R.string.logout_dialog_title),
            message = stringResource(R.string.logout_dialog_message),
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.logout_dialog_confirm),
            dismissButtonText = stringResource(R.string.logout_dialog_cancel),
            onConfirm = {
                profileViewModel.logout()
                profileViewModel.setLogoutDialogVisible(false)
            },
            onDismiss = { profileViewModel.setLogoutDialogVisible(false) }
        )
    }
}

/**
 * Label-value row at 70% of the parent width. The title takes the leftover width through
 * weight(1f), pushing the value and optional icon to the right end. Only the exact string "Check"
 * adds the green check icon; any other value, including an empty one, draws none.
 */
@Composable
fun UserInfoRow(title: String, value: String, icon: String, isDarkTheme: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.7f)
            .background(if(isDarkTheme) profileUserInfoRowBackgroundDark else profileUserInfoRowBackgroundLight, RoundedCornerShape(8.dp))
            .padding(12.dp)
            .width(IntrinsicSize.Max)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = if(isDarkTheme) profileTextDark else profileTextLight,
                fontSize = 14.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = value,
                    color = if(isDarkTheme) profileTextDark else profileTextLight,
                    fontSize = 14.sp
                )
                if (icon == "Check") {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Check Icon",
                        modifier = Modifier.padding(start = 5.dp),
                        tint = green_light
                    )
                }
            }
        }
    }
}

/**
 * Draws the time and traffic rings for an active subscription and owns the info dialog's
 * visibility. Each pair is read as (first, second), and CircularProgress turns it into the
 * fraction first/second. A zero second component is replaced so the fraction is 0 rather than 0/0,
 * which is NaN; for example, remainingTime (0, 0) gives an empty ring labelled 0.
 */
@Composable
fun AnimatedCircles(
    remainingTime: Pair<Int, Int>,
    remainingTraffic: Pair<Float, Float>,
    data: SubscriptionData?,
    isDarkTheme: Boolean
) {
    val validTime = if (remainingTime.second == 0) Pair(0, 1) else remainingTime
    val validTraffic =
        if (remainingTraffic.second == 0f) Pair(0f, 1f) else remainingTraffic

    // Add ViewModel to get unlimited status
    val viewModel: ProfileViewModel = hiltViewModel()
    val isUnlimited by viewModel.isUnlimitedTraffic.collectAsState()

    val showInfo = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if(isDarkTheme) profileBoxBackgroundDark else profileBoxBackgroundLight)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgress(
                title = stringResource(R.string.remaining_time),
                used = validTime.first,
                total = validTime.second,
                label = stringResource(R.string.days),
                color = Color.Yellow,
                isDarkTheme = isDarkTheme,
                unlimited = false
            )
            // When isUnlimited is true, the traffic ring is drawn full and labelled as unlimited
            // whatever the traffic numbers are. The time ring passes false and never uses that
            // mode.
            CircularProgress(
                title = stringResource(R.string.remaining_traffic),
                used = validTraffic.first,
                total = validTraffic.second,
                label = stringResource(R.string.gb),
                color = green_light,
                isDarkTheme,
                unlimited = isUnlimited
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        TextButton(
            onClick = { showInfo.value = true },
            modifier = Modifier.clip(RoundedCornerShape(10.dp)),
            colors = ButtonDefaults.textButtonColors(
                containerColor = if(isDarkTheme) profileButtonBackgroundDark else profileButtonBackgroundLight
            )
        ) {
            Text(
                text = stringResource(R.string.subscription_info),
                fontSize = 14.sp,
                color = if(isDarkTheme) profileButtonTextDark else profileButtonTextLight
            )
        }
    }

    // The dialog is composed after the Column, so closing it just drops it from composition. data
    // may be null, which the dialog turns into an upgrade message.
    if (showInfo.value) {
        SubscriptionInfoDialog(
            data = data,
            onDismiss = { showInfo.value = false }
        )
    }
}

/**
 * Builds a multi-line message with plan name, start and end date, used traffic, total traffic and
 * active flag, each taken from a format string resource. With null data the builder stays empty,
 * takeIf rejects the blank text, and the upgrade message is shown instead. A missing plan name or
 * plan traffic falls back to the na string.
 */
@Composable
fun SubscriptionInfoDialog(
    data: SubscriptionData?,
    onDismiss: () -> Unit
) {
    val title = stringResource(R.string.subscription_details)
    val message = buildString {
        data?.let { sub ->
            append(
                stringResource(
                    R.string.subscription_detail_plan_name,
                    sub.plan?.name ?: stringResource(R.string.na),
                ),
            )
            append("\n")
            append(stringResource(R.string.subscription_detail_start_date, formatTime(sub.startDate)))
            append("\n")
            append(stringResource(R.string.subscription_detail_end_date, formatTime(sub.endDate)))
            append("\n")
            // usedTraffic goes through its string form, so both numbers and numeric strings work.
            // Null or anything that does not parse counts as 0, which formatTrafficUsage prints as
            // 0.00 MB.
            val usedTraffic = sub.usedTraffic?.toString()?.toFloatOrNull() ?: 0f
            append(
                stringResource(
                    R.string.subscription_detail_used_traffic,
                    formatTrafficUsage(usedTraffic),
                ),
            )
            append("\n")
            append(
                stringResource(
                    R.string.subscription_detail_total_traffic,
                    sub.plan?.traffic ?: stringResource(R.string.na),
                ),
            )
            append("\n")
            // A null isActive counts as not active.
            val activeStatus = if (sub.isActive == true) R.string.active_yes else R.string.active_no
            append(stringResource(R.string.subscription_detail_active, stringResource(activeStatus)))
        }
    }.takeIf { it.isNotBlank() } ?: stringResource(R.string.subscription_upgrade_message)

    // OK and outside dismissal both call the same onDismiss, so the caller's flag is cleared
    // either way.
    CustomDialog(
        title = title,
        message = message,
        confirmText = stringResource(R.string.ok),
        onConfirm = onDismiss,
        onDismiss = onDismiss,
    )
}

/**
 * Input is in gigabytes. From 1 upward it prints GB with two decimals; below that it multiplies by
 * 1024 and prints MB. For example, 0.5 gives 512.00 MB and 1.0 gives 1.00 GB. String.format uses
 * the default locale, so the decimal separator may be a comma.
 */
fun formatTrafficUsage(trafficInGB: Float): String {
    return if (trafficInGB >= 1.0) {
        String.format("%.2f GB", trafficInGB)
    } else {
        String.format("%.2f MB", trafficInGB * 1024)
    }
}

/**
 * Tries the three patterns in order, parsing as UTC, and returns the first success as
 * day/month/year. The output formatter has no time zone set, so it uses the device zone, and a
 * time near UTC midnight can show the neighbouring day. A string without the trailing literal Z,
 * such as one with a numeric offset, matches no pattern and yields the fallback text.
 */
fun formatTime(isoDate: String): String {
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",  // Microseconds
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  // Milliseconds
        "yyyy-MM-dd'T'HH:mm:ss'Z'"      // No milliseconds
    )

    for (format in formats) {
        try {
            val inputFormat = java.text.SimpleDateFormat(format, java.util.Locale.getDefault())
            inputFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Six fraction digits would be read as milliseconds: the fraction is cut to three.
            val date = inputFormat.parse(isoDate.replace(Regex("(\\.\\d{3})\\d+"), "$1"))
            val outputFormat = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
            return outputFormat.format(date ?: java.util.Date())
        } catch (_: Exception) {
            // Ignore the exception and try the next format
        }
    }
    return "Unknown date" // Fallback for unknown formats
}

/**
 * Animated ring with a centred value and unit label. The target is used/total, or 1 for unlimited;
 * for example, used 10 and total 30 give about 0.33. animateFloatAsState starts at the first
 * target without animating, then tweens over 1000 ms to each new target. The number shown is used
 * itself, not the fraction.
 */
@Composable
fun CircularProgress(
    title: String,
    used: Number,
    total: Number,
    label: String,
    color: Color,
    isDarkTheme: Boolean,
    unlimited: Boolean = false
) {
    val targetProgress = if (unlimited) 1f else used.toFloat() / total.toFloat()
    val animatedProgress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(durationMillis = 1000),
        label = "Progress"
    )

    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            fontSize = 16.sp,
            color = if(isDarkTheme) profileTextDark else profileTextLight
        )
        Spacer(modifier = Modifier.height(15.dp))
        Box(
            modifier = Modifier.size(100.dp),
            contentAlignment = Alignment.Center
        ) {
            // The unfilled track is painted in the page background color rather than the box
            // color.
            CircularProgressIndicator(
                progress = { animatedProgress },
                modifier = Modifier.size(100.dp),
                color = color,
                strokeWidth = 7.dp,
                trackColor = if(isDarkTheme) profileBackgroundDark else profileBackgroundLight, // Background circle color
                strokeCap = StrokeCap.Round
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Unlimited replaces the number with fixed text. Otherwise DynamicText sizes the
                // number to the ring's inner width.
                if (unlimited) {
                    Text(
                        text = "Unlimited",
                        modifier = Modifier.fillMaxWidth(),
                        color = if(isDarkTheme) profileTextDark else profileTextLight,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                } else {
                    DynamicText(
                        used = used.toFloat(),
                        modifier = Modifier.fillMaxWidth(),
                        isDarkTheme
                    )
                }
                Text(
                    text = label,
                    modifier = Modifier.fillMaxWidth(),
                    color = if(isDarkTheme) profileSecondaryTextDark else profileSecondaryTextLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Card for non-premium users. Its button only flips the shared showGuestDialog flag, and
 * ShowGuestDialog in ProfileScreen reacts to that change.
 */
@Composable
fun PremiumUpgradeBox(showGuestDialog: MutableState<Boolean>, isDarkTheme: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if(isDarkTheme) profileBoxBackgroundDark else profileBoxBackgroundLight)
            .padding(16.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.get_premium),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                color = if(isDarkTheme) profileTextDark else profileTextLight,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.premium_description),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                color = if(isDarkTheme) profileTextDark else profileTextLight,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = { showGuestDialog.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if(isDarkTheme) profileButtonBackgroundDark else profileButtonBackgroundLight
                )
            ) {
                Text(
                    text = stringResource(R.string.buy_now),
                    modifier = Modifier.fillMaxWidth(),
                    color = if(isDarkTheme) profileButtonTextDark else profileButtonTextLight,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Renders nothing while the flag is false. Confirm clears the flag and then navigates to "signup";
 * dismiss only clears it.
 */
@Composable
fun ShowGuestDialog(
    showDialog: MutableState<Boolean>,
    navController: NavController?,
) {
    if (showDialog.value) {
        CustomDialog(
            title = stringResource(R.string.auth_required_title),
            message = stringResource(R.string.auth_required_message),
            confirmText = stringResource(R.string.auth_required_confirm),
            onDismiss = { showDialog.value = false },
            onConfirm = {
                showDialog.value = false
                navController?.navigate("signup")
            }
        )
    }
}

/**
 * Shows a number in bold and shrinks the font until it fits the measured width. The Box reports
 * its width minus 7 px through onSizeChanged, and that change restarts the LaunchedEffect. The
 * effect measures the text from 16 sp downward in 1 sp steps and stores the first size that fits,
 * or 8 sp if none from 16 down to 9 fits. If a pass runs while the width is still 0, nothing fits
 * and it ends at 8 sp until the next size report.
 */
@Composable
fun DynamicText(used: Number, modifier: Modifier = Modifier, isDarkTheme: Boolean) {
    val text = formatNumber(used.toFloat())
    val textMeasurer = rememberTextMeasurer()
    val fontSize = remember { mutableStateOf(16.sp) }
    val containerWidth = remember { mutableStateOf(0) }

    // Shrink the font step by step until the text fits the measured width
    LaunchedEffect(text, containerWidth.value) {
        var fittingFontSize = 16.sp
        while (fittingFontSize.value > 8f) {
            val measuredText = textMeasurer.measure(
                text = text,
                style = TextStyle(fontSize = fittingFontSize, fontWeight = FontWeight.Bold)
            )
            if (measuredText.size.width <= (containerWidth.value)) break
            fittingFontSize = ((fittingFontSize.value - 1)).sp
        }
        fontSize.value = fittingFontSize
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { size ->
                containerWidth.value = size.width-7
            },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = if(isDarkTheme) profileTextDark else profileTextLight,
            fontSize = fontSize.value,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Whole values print without decimals, e.g. 30f as 30. Other values get two decimals in the
 * default locale, e.g. 2.5f as 2.50.
 */
private fun formatNumber(value: Float): String {
    return if (value % 1 == 0f) {
        value.toInt().toString()
    } else {
        String.format("%.2f", value)
    }
}

/**
 * Pulsing update button with a release-notes dialog. The LaunchedEffect(Unit) loop runs while the
 * button is composed and switches the target scale between 1 and 1.15 every 700 ms, a 1400 ms
 * cycle. The linear tween lasts 800 ms, so each switch redirects the animation before it
 * completes, and the peak stays below 1.15.
 */
@Composable
fun UpdateButton(viewModel: ProfileViewModel, isDarkTheme: Boolean) {
    val updateInfo by viewModel.updateInfo.collectAsState()
    val targetScale = remember { mutableFloatStateOf(1f) }
    val showModal = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        while (true) {
            targetScale.floatValue = 1f
            delay(700L)
            targetScale.floatValue = 1.15f
            delay(700L)
            targetScale.floatValue = 1f
        }
    }

    if (showModal.value) {
        // With no update info loaded, the notes fall back to a default text.
        val createdAt = updateInfo?.createdAt ?: ""
        val releaseNotes = updateInfo?.releaseNotes ?: "No details available."
        // Arguments are positional: title, then the released_on line, then the release notes.
        // Confirm closes the dialog before asking the view model to open the update URL.
        CustomDialog(
            stringResource(R.string.new_update_title),
            stringResource(R.string.released_on, formatRelativeTime(createdAt)),
            releaseNotes,
            confirmText = stringResource(R.string.update_button),
            onConfirm = {
                showModal.value = false
                viewModel.openUpdateUrl()
            },
            onDismiss = { showModal.value = false }
        )
    }

    Button(
        onClick = {
            showModal.value = true
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(60.dp)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        if(isDarkTheme) profileUpdateButtonGradientStartDark else profileUpdateButtonGradientStartLight,
                        if(isDarkTheme) profileUpdateButtonGradientEndDark else profileUpdateButtonGradientEndLight,
                    )
                ),
                shape = RoundedCornerShape(30.dp)
            )
            .scale(
                animateFloatAsState(
                    targetValue = targetScale.floatValue,
                    animationSpec = tween(durationMillis = 800, easing = LinearEasing),
                    label = "fadeAnimation"
                ).value
            ),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent
        )

    ) {
        Text(text = stringResource(R.string.update_button))
    }
}

/**
 * Red button that only forwards the click. ProfileScreen passes a callback that shows the logout
 * confirmation.
 */
@Composable
fun LogoutButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .wrapContentSize(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
    ) {
        Text(text = stringResource(R.string.logout))
    }
}
