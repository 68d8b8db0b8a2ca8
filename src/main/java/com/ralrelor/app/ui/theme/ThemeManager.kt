/*
 * Holds the theme mode and language as state flows, seeded from SettingsRepository at
 * construction, which blocks its thread until both stored values arrive. Each setter changes its
 * flow first, so observers react at once, and then saves on a background scope.
 */
package com.ralrelor.app.ui.theme

import com.ralrelor.app.data.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The saved theme mode and language as state; setters apply at once and save through
 * SettingsRepository.
 */
class ThemeManager(private val settingsRepository: SettingsRepository) {

    /**
     * SupervisorJob keeps one failed save from cancelling the scope, so later saves still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _themeMode = MutableStateFlow(
        runBlocking { themeModeOf(settingsRepository.themeMode.first()) }
    )
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _currentLanguage = MutableStateFlow(runBlocking { settingsRepository.language.first() })
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()

    /**
     * Names must match exactly, so any stored text that isn't LIGHT, DARK or AUTO, such as "dark",
     * becomes AUTO.
     */
    private fun themeModeOf(name: String) = ThemeMode.values().firstOrNull { it.name == name } ?: ThemeMode.AUTO

    fun setThemeMode(mode: ThemeMode): Job {
        _themeMode.value = mode
        // The returned Job lets a caller wait for the save to finish.
        return scope.launch { settingsRepository.setThemeMode(mode.name) }
    }

    fun setLanguage(code: String): Job {
        _currentLanguage.value = code
        return scope.launch { settingsRepository.setLanguage(code) }
    }
}
