/*
 * Shows the app version and a scrollable list of the log lines buffered by InfoLogTree, below the
 * shared screen header.
 */
package com.ralrelor.app.ui.screens.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ralrelor.app.ui.screens.setting.ScreenHeader
import com.ralrelor.app.util.installedVersionName

/**
 * Lines logged after the screen opens do not appear until it is composed afresh, because remember
 * keeps the first snapshot. recentLines returns a copied list and asReversed is only a view over
 * it, so later logging cannot change what is shown.
 */
@Composable
fun InfoScreen(navController: NavController? = null) {
    // Newest line first; read once when the screen opens.
    val lines = remember { InfoLogTree.recentLines().asReversed() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(30.dp)
    ) {
        ScreenHeader("Logs info", navController)
        Text(text = "App version: ${installedVersionName(LocalContext.current)}", color = MaterialTheme.colorScheme.onBackground)
        Spacer(modifier = Modifier.height(16.dp))
        // weight(1f) gives the list the height left below the header and version text, so only the
        // list scrolls.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            items(lines) { line ->
                Text(text = line, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
