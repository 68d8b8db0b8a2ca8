/*
 * Lets the user write a support ticket and lists their existing tickets beneath the form. Subject
 * and message are local remembered state; the button hands them to TicketViewModel.createTicket
 * and clears them when it accepts. The list and errors come from the view model's flows, so a sent
 * ticket appears once the view model reloads the list.
 */
package com.ralrelor.app.ui.screens.ticket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.ui.screens.setting.ErrorDialog
import com.ralrelor.app.ui.screens.setting.OfflineDialog
import com.ralrelor.app.ui.screens.setting.ScreenHeader
import com.ralrelor.app.ui.theme.green_light

@Composable
fun TicketListScreen(
    navController: NavController? = null,
    viewModel: TicketViewModel = hiltViewModel()
) {
    // Both flows are collected as state, so a reload or a new error recomposes the screen.
    val tickets by viewModel.tickets.collectAsState()
    val error by viewModel.error.collectAsState()
    // Plain remember, so the typed text survives recomposition only, not a configuration change.
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(30.dp)
    ) {
        ScreenHeader("Tickets", navController)
        OutlinedTextField(value = subject, onValueChange = { subject = it }, label = { Text("Subject") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = {
                if (viewModel.createTicket(subject, message)) {
                    subject = ""
                    message = ""
                }
            },
            modifier = Modifier.padding(vertical = 8.dp)
        ) { Text("Send ticket") }
        // Each ticket is a rounded surface card: padding before clip spaces the cards, and padding
        // after it insets the text.
        LazyColumn {
            items(tickets) { ticket ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp)
                ) {
                    Text(text = ticket.subject, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    Text(text = ticket.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = "Status: ${ticket.status}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The response line appears only when the ticket has one; a null response
                    // draws nothing.
                    ticket.response?.let { Text(text = "Response: $it", color = MaterialTheme.colorScheme.onSurface) }
                    // hasNewResponse adds a bold highlight line; nothing on this screen clears the
                    // flag.
                    if (ticket.hasNewResponse) Text(text = "New response", color = green_light, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    OfflineDialog()
    // The dialog's callback nulls the view model's error.
    ErrorDialog(error) { viewModel.clearError() }
}
