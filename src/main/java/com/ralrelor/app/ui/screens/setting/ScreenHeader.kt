/*
 * Shared pieces of the secondary screens: a title row with a back button, a dialog that follows
 * connectivity, and an error dialog driven by a nullable message. All are stateless except
 * OfflineDialog, which observes the network itself.
 */
package com.ralrelor.app.ui.screens.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ralrelor.app.R
import com.ralrelor.app.ui.components.CustomDialog
import com.ralrelor.app.ui.components.NoInternetDialog
import com.ralrelor.app.util.NetworkUtils

/**
 * Title row of the settings, subscription, ticket, info and sign-up screens, in the profile
 * screen's style.
 */
@Composable
fun ScreenHeader(title: String, navController: NavController?) {
    // SpaceBetween puts the title at the start of the full-width row and the back button at its
    // end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = 28.sp,
            fontWeight = FontWeight.Light,
            color = MaterialTheme.colorScheme.onBackground
        )
        // With a null NavController the back button does nothing.
        IconButton(onClick = { navController?.popBackStack() }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}

/** The no-internet dialog of the screens that go online. */
@Composable
fun OfflineDialog() {
    val context = LocalContext.current
    // remember keeps one connectivity flow across recompositions, so it is not restarted. Starting
    // at true keeps the dialog hidden until the first real value arrives.
    val isOnline by remember { NetworkUtils.observeConnectivity(context) }.collectAsState(initial = true)
    NoInternetDialog(show = !isOnline)
}

/** Shows [error] while it is set; OK clears it. */
@Composable
fun ErrorDialog(error: String?, onDismiss: () -> Unit) {
    // Nothing is composed for a null error, while any string, even an empty one, shows the dialog.
    // Confirm and dismiss both route to onDismiss.
    if (error != null) {
        CustomDialog(
            title = stringResource(R.string.attention),
            message = error,
            confirmText = stringResource(R.string.ok),
            dismissButtonText = "",
            onConfirm = onDismiss,
            onDismiss = onDismiss
        )
    }
}
