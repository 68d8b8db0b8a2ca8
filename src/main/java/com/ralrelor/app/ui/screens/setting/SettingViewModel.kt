/*
 * Exposes ThemeManager's shared theme mode and language to the settings screen and forwards the
 * user's choices to it. A language change also goes to App, so the app-wide locale follows.
 */
package com.ralrelor.app.ui.screens.setting

import android.content.Context
import androidx.lifecycle.ViewModel
import com.ralrelor.app.App
import com.ralrelor.app.data.repository.SettingsRepository
import com.ralrelor.app.ui.theme.ThemeManager
import com.ralrelor.app.ui.theme.ThemeMode
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * ThemeManager applies the theme and language at once and saves both through SettingsRepository.
 */
@HiltViewModel
class SettingViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val themeManager: ThemeManager,
    @ApplicationContext private val appContext: Context
) : ViewModel() {
    /**
     * These are the manager's own flows, not copies, so every holder of ThemeManager sees the same
     * value.
     */
    val themeMode: StateFlow<ThemeMode> = themeManager.themeMode
    val language: StateFlow<String> = themeManager.currentLanguage

    fun setThemeMode(mode: ThemeMode) {
        themeManager.setThemeMode(mode)
    }

    fun setLanguage(code: String) {
        // ThemeManager updates first, so currentLanguage already holds code when App.setLanguage
        // runs.
        themeManager.setLanguage(code)
        App.setLanguage(code)
    }
}
