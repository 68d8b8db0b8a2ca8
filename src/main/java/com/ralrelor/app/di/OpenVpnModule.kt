/*
 * Gives Hilt's singleton component one OpenVpnController, built with no arguments and shared by
 * every class that injects it.
 */
package com.ralrelor.app.di

import com.ralrelor.app.service.OpenVpnController
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

// Injection Module (for Hilt)
@Module
@InstallIn(SingletonComponent::class)
object OpenVpnModule {

    @Provides
    @Singleton
    fun provideOpenVpnController(): OpenVpnController {
        return OpenVpnController()
    }
}
