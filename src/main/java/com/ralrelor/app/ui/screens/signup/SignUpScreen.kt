/*
 * Draws the sign-up form and hands its three fields to SignUpViewModel when the button is pressed.
 * The typed values live only in this composable's remembered state. The view model answers through
 * error and signedUp, which drive the error dialog and the move to the profile screen. Validation
 * happens in the view model, so the button is never disabled here.
 */
package com.ralrelor.app.ui.screens.signup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.ui.screens.setting.ErrorDialog
import com.ralrelor.app.ui.screens.setting.OfflineDialog
import com.ralrelor.app.ui.screens.setting.ScreenHeader

@Composable
fun SignUpScreen(
    navController: NavController? = null,
    viewModel: SignUpViewModel = hiltViewModel()
) {
    // Collected as Compose state, so each new value from the view model recomposes the screen.
    val error by viewModel.error.collectAsState()
    val signedUp by viewModel.signedUp.collectAsState()
    // Plain remember, so the typed text survives recomposition but not a configuration change or
    // leaving the screen.
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // A fresh profile entry loads the registered user's profile.
    LaunchedEffect(signedUp) {
        // The effect restarts whenever signedUp changes, and only the change to true navigates.
        // With a null navController nothing happens.
        if (signedUp) {
            navController?.navigate("profile") {
                // Pops the back stack down to and including the newest profile entry, if there is
                // one, before pushing the new one.
                popUpTo("profile") { inclusive = true }
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(30.dp)
    ) {
        ScreenHeader("Sign up", navController)
        OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
        // The transformation only masks what is drawn; password still holds the plain text that
        // signUp receives.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = { viewModel.signUp(username, email, password) }, modifier = Modifier.padding(vertical = 8.dp)) {
            Text("Create account")
        }
    }
    OfflineDialog()
    ErrorDialog(error) { viewModel.clearError() }
}
