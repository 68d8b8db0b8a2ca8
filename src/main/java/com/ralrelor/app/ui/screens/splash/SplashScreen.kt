/*
 * Renders the splash screen and decides when to leave it, collecting the view model's UI state,
 * connectivity flag, theme mode and entry message as Compose state. Three effects react to that
 * state: one decides whether the entry message needs a dialog, one navigates to the main screen,
 * and one opens the update dialog. Navigation needs a successful load, an acknowledged entry
 * message and connectivity, all at once. The acknowledged flag is the link between the message and
 * navigation, and either the no-message cases or the message dialog's buttons set it. Inactive
 * users never navigate; their dialog logs out and restarts the app instead.
 */
package com.ralrelor.app.ui.screens.splash

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.R
import com.ralrelor.app.data.models.EntryMessageResponse
import com.ralrelor.app.data.models.SplashUiState
import com.ralrelor.app.ui.components.CustomDialog
import com.ralrelor.app.ui.components.NoInternetDialog
import com.ralrelor.app.ui.screens.splash.animations.AnimatedTextWithFadeIn
import com.ralrelor.app.ui.screens.splash.animations.FadeInTextFromLeft
import com.ralrelor.app.ui.theme.ThemeMode
import com.ralrelor.app.ui.theme.app_name_anim
import com.ralrelor.app.ui.theme.splash_background_dark
import com.ralrelor.app.ui.theme.splash_background_light
import com.ralrelor.app.ui.theme.splash_loading_dark
import com.ralrelor.app.ui.theme.splash_loading_light
import com.ralrelor.app.ui.theme.splash_text_dark
import com.ralrelor.app.ui.theme.splash_text_light
import com.ralrelor.app.ui.theme.white
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(
    navController: NavController? = null,
    viewModel: SplashScreenViewModel = hiltViewModel()
) {
    // Each new value recomposes the screen and restarts every effect keyed on state.
    val state = viewModel.uiState.collectAsState().value
    val isOnline by viewModel.isOnline.collectAsState()
    // LIGHT and DARK override the system setting, while AUTO follows it; the result picks the
    // background, logo and text colours below.
    val isDarkTheme = when (viewModel.themeManager.themeMode.collectAsState().value) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.AUTO -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // State for entry message dialog
    var showEntryMessageDialog by remember { mutableStateOf(false) }
    val entryMessage by viewModel.entryMessage.collectAsState()
    // Starts false, so navigation waits for the entry-message effect; its first run, with no
    // message yet, sets this to true, and a later real message resets it to false.
    var entryMessageAcknowledged by remember { mutableStateOf(false) }

    // Function to check if message is default "no message" response
    fun isDefaultNoMessageResponse(response: EntryMessageResponse?): Boolean {
        // Only these three exact texts count as "no message". Any other text, even with extra
        // spaces, is treated as a real message, and a null response gives false.
        return response?.message == "پیام فعالی وجود ندارد" ||
                response?.message == "No active message" ||
                response?.message == "هیچ پەیامێکی چالاک نییە"
    }

    // Decide whether the entry message dialog has to be shown
    LaunchedEffect(entryMessage) {
        // The effect is keyed only on entryMessage, so it reads state as it stood when the message
        // changed. For example, a message titled "Maintenance" arriving during Success opens the
        // dialog and holds navigation until a button is pressed.
        if (entryMessage != null) {
            if (!isDefaultNoMessageResponse(entryMessage) && state !is SplashUiState.InactiveUser) {
                // Only show dialog for active users (not for default "no message" responses or inactive users)
                showEntryMessageDialog = true
                entryMessageAcknowledged = false // Reset acknowledgment state
            } else {
                // Inactive users or default "no message" responses proceed immediately
                entryMessageAcknowledged = true
            }
        } else {
            // No message or null response means proceed immediately
            entryMessageAcknowledged = true
        }
    }

    // Update dialog state
    var showUpdateDialog by remember { mutableStateOf(false) }
    // Holds message, latest version and download URL from UpdateRequired; the update dialog's
    // confirm action reads the third value as the URL to open.
    var updateData by remember { mutableStateOf(Triple("", "", "")) }

    // Recomputed on every run of the navigation effect, except when the run returns early for an
    // inactive user.
    var shouldNavigate by remember { mutableStateOf(false) }

    // Navigation logic
    LaunchedEffect(state, entryMessageAcknowledged, isOnline) {
        // Skip navigation if this is an inactive user
        if (state is SplashUiState.InactiveUser) {
            // Returns before shouldNavigate is assigned, so it keeps whatever value the previous
            // run left.
            return@LaunchedEffect
        }

        // Set shouldNavigate to true when app loads successfully AND entry message is acknowledged
        shouldNavigate = when (state) {
            is SplashUiState.Success,
            is SplashUiState.GuestSuccess -> entryMessageAcknowledged
            else -> false
        }

        // The effect is keyed on isOnline too, so a load that finished while offline navigates
        // once connectivity returns. A later run while the splash is still fading out must not
        // push a second main screen.
        if (shouldNavigate && isOnline && navController?.currentDestination?.route == "splash_screen") {
            // Removing splash_screen inclusively drops it from the back stack, so pressing back on
            // the main screen does not return here.
            navController?.navigate("main_screen") {
                popUpTo("splash_screen") { inclusive = true }
            }
        }
    }

    LaunchedEffect(state) {
        // Only a change of state into UpdateRequired opens the dialog, and nothing in this screen
        // sets showUpdateDialog back to false, so it stays up once shown.
        if (state is SplashUiState.UpdateRequired) {
            updateData = Triple(state.message, state.latestVersion, state.downloadUrl)
            showUpdateDialog = true
        }
    }

    // The Box layers the centred logo column with a status line aligned to its bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (isDarkTheme) splash_background_dark else splash_background_light)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The column holds logo, animated app name and slogan in that top-down order.
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // App Icon
            Icon(
                painter = painterResource(id = if (isDarkTheme) R.drawable.logo_splash else R.drawable.logo),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(120.dp),
                tint = Color.Unspecified
            )

            // Spacing between the logo and the app name.
            Spacer(modifier = Modifier.height(24.dp))

            // The app name uses white in dark theme rather than the splash dark text colour used
            // by the slogan.
            AnimatedTextWithFadeIn(
                text = stringResource(R.string.app_name),
                textStyle = TextStyle(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                ),
                textColor = if (isDarkTheme) white else splash_text_light,
                animationColor = app_name_anim,
                modifier = Modifier.padding(16.dp)
            )

            // Spacing between the app name and the slogan.
            Spacer(modifier = Modifier.height(8.dp))

            // Slogan
            FadeInTextFromLeft(
                text = stringResource(R.string.splash_slogan),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(8.dp),
                textColor = if (isDarkTheme) splash_text_dark else splash_text_light
            )
        }

        // Loading states
        when (state) {
            is SplashUiState.Loading -> {
                // Only Loading and Error show a status line; every other state leaves the bottom
                // of the screen empty.
                Text(
                    text = stringResource(R.string.loading),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(30.dp),
                    color = if (isDarkTheme) splash_loading_dark else splash_loading_light,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            is SplashUiState.Error -> {
                // state.message fills the format argument of the error_message string resource.
                Text(
                    text = stringResource(R.string.error_message, state.message),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(30.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }

            else -> {}
        }
    }

    // No Internet Dialog
    NoInternetDialog(
        show = !isOnline
    )

    // InactiveUser Dialog
    if (state is SplashUiState.InactiveUser) {
        // Falls back to the account_inactive string when the server message has no title.
        CustomDialog(
            title = state.message.title ?: stringResource(R.string.account_inactive),
            message = state.message.message,
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.logout),
            dismissButtonText = "",
            icon = {
                Icon(imageVector = Icons.Default.Warning, contentDescription = null)
            },
            onConfirm = {
                coroutineScope.launch {
                    // If logout reports false, nothing else happens and the dialog stays on
                    // screen.
                    val loggedOut = viewModel.logoutUser()
                    if (loggedOut) {
                        // Restart the app from its launcher activity
                        val packageManager = context.packageManager
                        // Looks up this app's own launcher activity so the restart lands on the
                        // normal entry point.
                        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
                        // CLEAR_TOP together with NEW_TASK starts the launcher activity in a task
                        // and clears activities above it.
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        // Ending the current process right after startActivity means the restarted
                        // activity begins with fresh in-memory state.
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                }
            }
        )
    }

    // Update Dialog
    if (showUpdateDialog) {
        // Confirming opens the download URL in an external viewer via ACTION_VIEW; the dialog
        // itself remains shown.
        CustomDialog(
            title = stringResource(R.string.attention),
            message = stringResource(R.string.update_available),
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.download),
            dismissButtonText = "",
            icon = {
                Icon(imageVector = Icons.Default.Info, contentDescription = null)
            },
            onConfirm = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateData.third)))
            }
        )
    }

    // Both checks are needed, since the flag alone could outlive a message that later became null.
    if (showEntryMessageDialog && entryMessage != null) {
        // The "Open" button appears only when the message has a link. Either button hides the
        // dialog and sets the acknowledged flag, which restarts the navigation effect; the open
        // button first launches the link with ACTION_VIEW.
        CustomDialog(
            title = entryMessage?.title ?: "",
            message = entryMessage?.message ?: "",
            textAlign = TextAlign.Center,
            confirmText = stringResource(R.string.ok),
            dismissButtonText = if (entryMessage?.link != null) stringResource(R.string.open) else "",
            onConfirm = {
                showEntryMessageDialog = false
                entryMessageAcknowledged = true
            },
            onDismiss = {
                entryMessage?.link?.let { link ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
                showEntryMessageDialog = false
                entryMessageAcknowledged = true
            }
        )
    }
}
