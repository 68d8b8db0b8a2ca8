/*
 * Wraps the Material3 AlertDialog with title and body text centred by default, an optional detail
 * line and an optional icon. The confirm and dismiss buttons only call back, so closing the dialog
 * is up to the caller, which must stop composing it.
 */
package com.ralrelor.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ralrelor.app.R

/**
 * A dialog with a confirm button and, unless [dismissButtonText] is empty, a dismiss button.
 * [onDismiss] also runs when the dialog is dismissed from outside.
 */
@Composable
fun CustomDialog(
    title: String,
    message: String,
    details: String? = null,
    icon: (@Composable () -> Unit)? = null,
    textAlign: TextAlign = TextAlign.Center,
    confirmText: String,
    dismissButtonText: String = stringResource(R.string.cancel),
    onConfirm: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = icon,
        title = { Text(text = title, textAlign = textAlign, modifier = Modifier.fillMaxWidth()) },
        text = {
            Column {
                // fillMaxWidth lets textAlign take effect. Without it the text wraps its content
                // and centring would show no change.
                Text(text = message, textAlign = textAlign, modifier = Modifier.fillMaxWidth())
                // A null details adds neither the spacer nor the text, leaving no gap under the
                // message; an empty string still adds both.
                details?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = it, textAlign = textAlign, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = if (dismissButtonText.isNotEmpty()) {
            { TextButton(onClick = onDismiss) { Text(dismissButtonText) } }
        } else null
    )
}
