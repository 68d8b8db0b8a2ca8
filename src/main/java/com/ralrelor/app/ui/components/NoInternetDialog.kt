/*
 * Shows a blocking warning dialog while there is no connection; the caller controls it entirely
 * through show.
 */
package com.ralrelor.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stays up while [show] is true; it cannot be dismissed, it goes away when the connection returns.
 */
@Composable
fun NoInternetDialog(show: Boolean) {
    if (show) {
        // The empty dismiss callback ignores back and outside taps. The empty confirm slot leaves
        // the dialog without buttons.
        AlertDialog(
            onDismissRequest = {},
            icon = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
            title = { Text("No Internet Connection") },
            text = { Text("Please check your connection. The app continues once you are back online.") },
            confirmButton = {}
        )
    }
}
