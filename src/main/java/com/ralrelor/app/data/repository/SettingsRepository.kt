/*
 * Keeps four string settings in one preferences DataStore file and exposes each as a Flow that
 * falls back to a default while unset. Every repository instance shares the same DataStore, looked
 * up by the file's absolute path, so writes through one instance reach collectors of another.
 * Readers collect the flows, and writers call the suspend setters.
 */
package com.ralrelor.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The stored settings on DataStore preferences. Values are plain strings: the theme mode is a
 * ThemeMode name, the display mode "Server Split"/"Country Split", the protocol "V2Ray"/"OpenVPN".
 */
class SettingsRepository(context: Context) {

    companion object {
        private val THEME_MODE = stringPreferencesKey("theme_mode")
        private val LANGUAGE = stringPreferencesKey("language")
        private val SERVER_DISPLAY_MODE = stringPreferencesKey("server_display_mode")
        private val PROTOCOL = stringPreferencesKey("protocol")

        // DataStore allows one active instance per file in a process.
        private val stores = mutableMapOf<String, DataStore<Preferences>>()
    }

    /**
     * The application context keeps an Activity out of the cached store. The lock makes lookup and
     * creation one step when two instances are built on different threads.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.let { app ->
        val file = app.preferencesDataStoreFile("settings")
        synchronized(stores) {
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }

    /**
     * A missing key yields the default, so a fresh install reads AUTO, en, Server Split and V2Ray.
     * Values are not de-duplicated, so any edit makes all four flows emit again.
     */
    private fun read(key: Preferences.Key<String>, default: String): Flow<String> =
        dataStore.data.map { it[key] ?: default }

    private suspend fun write(key: Preferences.Key<String>, value: String) {
        // edit applies the change atomically and suspends until it is written.
        dataStore.edit { it[key] = value }
    }

    val themeMode: Flow<String> = read(THEME_MODE, "AUTO")
    val language: Flow<String> = read(LANGUAGE, "en")
    val serverDisplayMode: Flow<String> = read(SERVER_DISPLAY_MODE, "Server Split")
    val protocol: Flow<String> = read(PROTOCOL, "V2Ray")

    suspend fun setThemeMode(mode: String) = write(THEME_MODE, mode)
    suspend fun setLanguage(code: String) = write(LANGUAGE, code)
    suspend fun setServerDisplayMode(mode: String) = write(SERVER_DISPLAY_MODE, mode)
    suspend fun setProtocol(protocol: String) = write(PROTOCOL, protocol)
}
