/*
 * Registers two app-wide singletons with Hilt: a SettingsRepository built from the application
 * context, and a ThemeManager that is handed that same repository instance, so both read and write
 * one shared settings source.
 */
package com.ralrelor.app.di

import android.content.Context
import com.ralrelor.app.data.repository.SettingsRepository
import com.ralrelor.app.ui.theme.ThemeManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataStoreModule {

    @Provides
    @Singleton
    fun provideSettingsRepository(
        @ApplicationContext context: Context
    ): SettingsRepository {
        return SettingsRepository(context)
    }

    @Provides
    @Singleton
    fun provideThemeManager(
        settingsRepository: SettingsRepository
    ): ThemeManager {
        return ThemeManager(settingsRepository)
    }
}
