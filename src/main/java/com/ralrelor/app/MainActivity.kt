/*
 * Hosts the whole Compose UI in one activity. After Hilt fills the injected fields, onCreate
 * applies the stored language. It then sets content whose theme follows the observed theme mode
 * and whose navigation graph always starts at the splash route. All screens share one
 * NavController and move between the string routes declared below, and activity results are
 * forwarded to the VPN controller.
 */
package com.ralrelor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ralrelor.app.service.OpenVpnController
import com.ralrelor.app.ui.screens.info.InfoScreen
import com.ralrelor.app.ui.screens.main.MainScreen
import com.ralrelor.app.ui.screens.profile.ProfileScreen
import com.ralrelor.app.ui.screens.setting.SettingScreen
import com.ralrelor.app.ui.screens.signup.SignUpScreen
import com.ralrelor.app.ui.screens.splash.SplashScreen
import com.ralrelor.app.ui.screens.subscription.SubscriptionPlansScreen
import com.ralrelor.app.ui.screens.ticket.TicketListScreen
import com.ralrelor.app.ui.theme.RalreLorTheme
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var themeManager: ThemeManager

    @Inject
    lateinit var openVpnController: OpenVpnController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is read once here; later changes to it are not observed by this activity.
        App.setLanguage(themeManager.currentLanguage.value)
        setContent {
            // collectAsState recomposes the theme on every mode change, and AUTO also follows the
            // system dark setting.
            val darkTheme = when (themeManager.themeMode.collectAsState().value) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.AUTO -> isSystemInDarkTheme()
            }
            RalreLorTheme(darkTheme = darkTheme) {
                val navController = rememberNavController()
                // Routes are plain strings, so navigating to a misspelled name fails only at
                // runtime.
                NavHost(navController = navController, startDestination = "splash_screen") {
                    composable("splash_screen") { SplashScreen(navController = navController) }
                    composable("main_screen") {
                        // hiltViewModel scopes the main screen's view model to this back-stack
                        // entry.
                        MainScreen(navController = navController, viewModel = hiltViewModel())
                    }
                    composable("profile") { ProfileScreen(navController = navController) }
                    composable("settings") { SettingScreen(navController = navController) }
                    composable("subscription") { SubscriptionPlansScreen(navController = navController) }
                    composable("ticket_list") { TicketListScreen(navController = navController) }
                    composable("info") { InfoScreen(navController = navController) }
                    composable("signup") { SignUpScreen(navController = navController) }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded after super, whatever its request code.
        openVpnController.handleActivityResult(requestCode, resultCode, data)
    }
}
