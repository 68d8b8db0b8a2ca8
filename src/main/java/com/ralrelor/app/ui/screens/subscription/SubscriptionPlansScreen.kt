/*
 * Shows the subscription plans from the view model as a scrolling list of cards under a header.
 * Each card has the plan's name in bold and, below it, its traffic, days and price. The screen
 * only reads the view model's plans and error flows, so it recomposes whenever either one emits.
 * The offline and error dialogs are drawn after the Column, and dismissing the error dialog hands
 * control back to the view model.
 */
package com.ralrelor.app.ui.screens.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.ralrelor.app.ui.screens.setting.ErrorDialog
import com.ralrelor.app.ui.screens.setting.OfflineDialog
import com.ralrelor.app.ui.screens.setting.ScreenHeader

/**
 * By default hiltViewModel() supplies the view model, and a caller can pass its own; the nullable
 * navController is passed as it is to ScreenHeader.
 */
@Composable
fun SubscriptionPlansScreen(
    navController: NavController? = null,
    viewModel: SubscriptionPlansViewModel = hiltViewModel()
) {
    // Each new list from the flow recomposes the screen; the list is shown in the order it
    // arrives, with no sorting or filtering here.
    val plans by viewModel.plans.collectAsState()
    val error by viewModel.error.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(30.dp)
    ) {
        ScreenHeader("Subscription plans", navController)
        LazyColumn {
            // An empty plans list leaves only the header on screen, with no placeholder text.
            items(plans) { plan ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp)
                ) {
                    Text(
                        text = plan.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // In "$${plan.price}" the first $ is a literal dollar sign, so traffic 50GB,
                    // 30 days and price 9.99 read as "50GB · 30 days · $9.99".
                    Text(
                        text = "${plan.traffic} · ${plan.days} days · $${plan.price}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
    OfflineDialog()
    // Dismissal calls the view model's clearError, so the error shown here lives only in the view
    // model's flow and not in local state.
    ErrorDialog(error) { viewModel.clearError() }
}
