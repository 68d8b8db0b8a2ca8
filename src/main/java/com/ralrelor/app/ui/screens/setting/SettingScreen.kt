/*
 * Settings screen with two radio groups, one for theme and one for language. It reads the current
 * values from the view model's flows, and each choice calls the matching setter, so the mark moves
 * only when the flow emits the new value.
 */
package com.ralrelor.app.ui.screens.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.ui.theme.ThemeMode

/** The languages the app's messages come in: the backend's entry messages are asked for in these. */
private val languages = listOf("en" to "English", "fa" to "فارسی", "ckb" to "کوردی")

/**
 * The view model defaults to the Hilt-provided one, and a null NavController only disables the
 * back button.
 */
@Composable
fun SettingScreen(
    navController: NavController? = null,
    viewModel: SettingViewModel = hiltViewModel()
) {
    val themeMode by viewModel.themeMode.collectAsState()
    val language by viewModel.language.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(30.dp)
    ) {
        ScreenHeader("Settings", navController)
        SectionTitle("Theme")
        // Each pair maps a ThemeMode to its label, and a row is marked when it equals the
        // collected mode, so exactly one of the three rows is marked for any mode.
        listOf(ThemeMode.LIGHT to "Light", ThemeMode.DARK to "Dark", ThemeMode.AUTO to "Automatic").forEach { (mode, label) ->
            Choice(label, themeMode == mode) { viewModel.setThemeMode(mode) }
        }
        Spacer(modifier = Modifier.height(16.dp))
        SectionTitle("Language")
        // Rows match on the language code, not the label, so a stored code that is not listed
        // marks no row.
        languages.forEach { (code, label) ->
            Choice(label, language == code) { viewModel.setLanguage(code) }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is selectable and the RadioButton repeats the same onSelect, so a tap on
    // either one picks the option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(text = label, color = MaterialTheme.colorScheme.onBackground)
    }
}
